package com.torneno.common.struts;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action that shows something: it runs beforeMain, main and afterMain in turn. A step that
 * returns a forward ends the chain, and the last forward returned is used; a null forward means
 * the action wrote the response itself. The output map holds what the steps hand each other
 * during one request and is cleared after the chain.
 */
@Deprecated
public abstract class BaseViewAction extends BaseAction {
  private static final String OUTPUT_MAP_KEY = BaseViewAction.class.getName() + ".OUTPUT_MAP";

  protected ActionForward beforeMain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    return null;
  }

  protected abstract ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response);

  protected ActionForward afterMain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response,
      ActionForward defaultForward) {
    return null;
  }

  /**
   * The chain goes on only while the steps return no forward.
   */
  protected boolean continueMethodChain(ActionForward forward) {
    return forward == null;
  }

  protected Map getOutputMap(HttpServletRequest request) {
    Map outputMap = (Map) request.getAttribute(OUTPUT_MAP_KEY);
    if (outputMap == null) {
      outputMap = new HashMap();
      request.setAttribute(OUTPUT_MAP_KEY, outputMap);
    }
    return outputMap;
  }

  @Override
  ActionForward executeImpl(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    ActionForward pre = beforeMain(mapping, form, request, response);
    ActionForward main = null;
    ActionForward post = null;
    if (continueMethodChain(pre)) {
      main = main(mapping, form, request, response);
      if (continueMethodChain(main)) {
        post = afterMain(mapping, form, request, response, main);
      }
    }
    getOutputMap(request).clear();
    if (post != null) {
      return post;
    }
    return main != null ? main : pre;
  }
}
