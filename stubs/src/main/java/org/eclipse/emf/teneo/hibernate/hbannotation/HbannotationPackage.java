package org.eclipse.emf.teneo.hibernate.hbannotation;

/**
 * Stands in for the Eclipse EMF Teneo Hibernate annotation package (org.eclipse.emf.teneo), which
 * no registry serves: only its package instance, which the configuration loader touches so the
 * class is loaded early.
 */
public interface HbannotationPackage {
  HbannotationPackage eINSTANCE = new HbannotationPackage() {
  };
}
