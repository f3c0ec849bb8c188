/*
 * Exposes one object through ObjectContainer; @Weak makes translated Objective-C hold it weakly.
 */
package com.torneno.core.util;

import com.google.j2objc.annotations.Weak;

public class WeakObjectContainer<O> implements ObjectContainer {
  @Weak
  private O obj;

  public WeakObjectContainer(O o){
    this.obj = o;
  }

  @Override
  public Object get(){
    return obj;
  }
}
