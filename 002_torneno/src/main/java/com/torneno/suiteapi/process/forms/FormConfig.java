package com.torneno.suiteapi.process.forms;

import java.io.Serializable;

/**
 * The form of one locale: its type picks which form is used (0 dynamic, 1 JSP, 2 internal, 3 an
 * interface expression); hidden sections is a bit set of the parts the form hides.
 */
public class FormConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private int type;
  private Integer hiddenSections;
  private DynamicForm dynamicForm;
  private JSPForm jspForm;
  private InternalForm internalForm;
  private UiExpressionForm uiExpressionForm;

  public int getType() { return type; }
  public void setType(int type) { this.type = type; }

  public Integer getHiddenSections() { return hiddenSections; }
  public void setHiddenSections(Integer hiddenSections) { this.hiddenSections = hiddenSections; }

  public DynamicForm getDynamicForm() { return dynamicForm; }
  public void setDynamicForm(DynamicForm dynamicForm) { this.dynamicForm = dynamicForm; }

  public JSPForm getJspForm() { return jspForm; }
  public void setJspForm(JSPForm jspForm) { this.jspForm = jspForm; }

  public InternalForm getInternalForm() { return internalForm; }
  public void setInternalForm(InternalForm internalForm) { this.internalForm = internalForm; }

  public UiExpressionForm getUiExpressionForm() { return uiExpressionForm; }
  public void setUiExpressionForm(UiExpressionForm uiExpressionForm) { this.uiExpressionForm = uiExpressionForm; }
}
