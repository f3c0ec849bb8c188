/*
 * Holds the fields a process model and a running process's diagram share, as a serializable bean
 * for subclasses to extend. Every accessor reads or writes one field with no checks, and the array
 * getter returns the stored array itself.
 */
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.process.forms.FormConfigMap;
import com.torneno.suiteapi.process.gui.Lane;

import java.io.Serializable;

/**
 * What a process model and the diagram of a running process share: ids, name, owners, folder,
 * lanes and start forms.
 */
public abstract class AbstractProcessModel implements Serializable {

  /**
   * Fixed at 1; a field change that breaks reading old serialized forms needs this raised.
   */
  private static final long serialVersionUID = 1L;

  private Long id;
  private LocaleString name;
  private String creatorUsername;
  private String ownerUsername;
  private Long folderId;
  /**
   * Null until set, unlike the connections of AbstractProcessNode, which start empty.
   */
  private Lane[] lanes;
  private FormConfigMap formConfigMap;

  public Long getId() { return id; }
  public void setId(Long id) { this.id = id; }

  public LocaleString getName() { return name; }
  public void setName(LocaleString name) { this.name = name; }

  public String getCreatorUsername() { return creatorUsername; }
  public void setCreatorUsername(String creatorUsername) { this.creatorUsername = creatorUsername; }

  public String getOwnerUsername() { return ownerUsername; }
  public void setOwnerUsername(String ownerUsername) { this.ownerUsername = ownerUsername; }

  public Long getFolderId() { return folderId; }
  public void setFolderId(Long folderId) { this.folderId = folderId; }

  public Lane[] getLanes() { return lanes; }
  public void setLanes(Lane[] lanes) { this.lanes = lanes; }

  public FormConfigMap getFormConfigMap() { return formConfigMap; }
  public void setFormConfigMap(FormConfigMap formConfigMap) { this.formConfigMap = formConfigMap; }
}
