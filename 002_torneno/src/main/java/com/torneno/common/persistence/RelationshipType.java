package com.torneno.common.persistence;

/**
 * Cardinality between source and target objects, described per constant below.
 */
public enum RelationshipType {
  oneToOne,      //Each SourceObject will be mapped to a single TargetObject, (null-safe)
  oneToMany,     //Each SourceObject will be mapped to zero or more TargetObjects
  manyToOne,     //Each TargetObject will be mapped to zero or more SourceObjects
  manyToMany     //Every SourceObject will be mapped to every TargetObject
  
}
