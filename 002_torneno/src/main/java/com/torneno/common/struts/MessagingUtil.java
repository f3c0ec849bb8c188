package com.torneno.common.struts;

import com.torneno.i18n.LocaleUtils;
import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class MessagingUtil
{
  public static final String APPLICATION_EXCEPTION_MESSAGES = BaseAction.class.getName() + ".APPLICATION_EXCEPTION_MESSAGES";

  public static final String MESSAGE_BUNDLES = BaseAction.class.getName() + ".MESSAGE_BUNDLES";
  public static final String ERROR_BUNDLES = BaseAction.class.getName() + ".ERROR_BUNDLES";

  @SuppressWarnings("unchecked")
  public static List<String> getExceptionMessages(HttpServletRequest request) {
    return (List<String>) request.getAttribute(APPLICATION_EXCEPTION_MESSAGES);
  }

  public static ActionErrors getActionErrors(HttpServletRequest request) {
    return (ActionErrors) request.getAttribute("org.apache.struts.action.ERROR");
  }

  public static ActionMessages getActionMessages(HttpServletRequest request) {
    return (ActionMessages) request.getAttribute("org.apache.struts.action.ACTION_MESSAGE");
  }

  /**
   * Add an application error to the request.  
   *
   * @param request
   * @param exception
   */

  public static void addError(HttpServletRequest request, AppianException exception) {
    ArrayList al = (ArrayList) request.getAttribute(APPLICATION_EXCEPTION_MESSAGES);
    if (al == null) {
      al = new ArrayList();
      request.setAttribute(APPLICATION_EXCEPTION_MESSAGES, al);
    }
    Locale currentLocale = LocaleUtils.getCurrentLocale(request);
    al.add(exception.getLocalizedMessageWithErrorCode(currentLocale));
  }

  /**
   * Add an application error with the global error key.
   * 
   * @param request
   * @param error
   * @param bundle
   */

  public static void addError(HttpServletRequest request, ActionError error, String bundle) {
    addError(request, null, error, bundle);
  }

  /**
   * Add an application error with the global error key to the session.
   *
   * @param session
   * @param error
   * @param bundle
   */

  public static void addError(HttpSession session, ActionError error, String bundle) {
    addError(session, null, error, bundle);
  }

  /**
   * Add an error for the given property to the request and record its bundle.
   *
   * @param request
   * @param property
   * @param error
   * @param bundle
   */

  public static void addError(HttpServletRequest request, String property, ActionError error, String bundle) {
    ActionErrors errors = (ActionErrors) request.getAttribute("org.apache.struts.action.ERROR");
    Map bundles = (Map) request.getAttribute(ERROR_BUNDLES);

    if (errors == null) {
      errors = new ActionErrors();
      request.setAttribute("org.apache.struts.action.ERROR", errors);
    }
    if (bundles == null) {
      bundles = new HashMap();
      request.setAttribute(ERROR_BUNDLES, bundles);
    }

    if (property == null) {
      property = "org.apache.struts.action.GLOBAL_ERROR";
    }

    errors.add(property, error);
    bundles.put(error, bundle);
  }

  /**
   * Add an error for the given property to the session and record its bundle.
   *
   * @param session
   * @param property
   * @param error
   * @param bundle
   */

  public static void addError(HttpSession session, String property, ActionError error, String bundle) {
    ActionErrors errors = (ActionErrors) session.getAttribute("org.apache.struts.action.ERROR");
    Map bundles = (Map) session.getAttribute(ERROR_BUNDLES);
    if (errors == null) {
      errors = new ActionErrors();
      session.setAttribute("org.apache.struts.action.ERROR", errors);
    }
    if (bundles == null) {
      bundles = new HashMap();
      session.setAttribute(ERROR_BUNDLES, bundles);
    }

    if (property == null) {
      property = "org.apache.struts.action.GLOBAL_ERROR";
    }

    errors.add(property, error);
    bundles.put(error, bundle);
  }

  /**
   * Add a message with the global message key.
   * 
   * @param request
   * @param message
   * @param bundle
   */

  public static void addMessage(HttpServletRequest request, ActionMessage message, String bundle) {
    addMessage(request, null, message, bundle);
  }

  /**
   * Add a message for the given property to the request and record its bundle.
   * 
   * @param request
   * @param property
   * @param message
   * @param bundle
   */

  public static void addMessage(HttpServletRequest request, String property, ActionMessage message, String bundle) {
    ActionMessages m = (ActionMessages) request.getAttribute("org.apache.struts.action.ACTION_MESSAGE");
    Map bundles = (Map) request.getAttribute(MESSAGE_BUNDLES);

    if (m == null) {
      m = new ActionMessages();
      request.setAttribute("org.apache.struts.action.ACTION_MESSAGE", m);
    }
    if (bundles == null) {
      bundles = new HashMap();
      request.setAttribute(MESSAGE_BUNDLES, bundles);
    }

    if (property == null) {
      property = "org.apache.struts.action.GLOBAL_MESSAGE";
    }

    m.add(property, message);
    bundles.put(message, bundle);
  }

  /**
   * Add all the given errors to the request under the given bundle.
   * 
   * @param request
   * @param errors
   * @param bundle
   */

  public static void saveErrors(HttpServletRequest request, ActionErrors errors, String bundle) {
    for (Iterator p = errors.properties(); p.hasNext();) {
      String property = (String) p.next();
      for (Iterator e = errors.get(property); e.hasNext();) {
        ActionError ae = (ActionError) e.next();
        addError(request, property, ae, bundle);
      }
    }
  }

  /**
   * Add all the given messages to the request under the given bundle.
   * 
   * @param request
   * @param messages
   * @param bundle
   */

  public static void saveMessages(HttpServletRequest request, ActionMessages messages, String bundle) {
    for (Iterator p = messages.properties(); p.hasNext();) {
      String property = (String) p.next();
      for (Iterator e = messages.get(property); e.hasNext();) {
        ActionMessage am = (ActionMessage) e.next();
        addMessage(request, property, am, bundle);
      }
    }
  }

}
