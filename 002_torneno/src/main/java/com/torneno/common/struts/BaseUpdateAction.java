package com.torneno.common.struts;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A guarded action which defines three states, selected by the $form_state request value:
 * <ul><li>validate: runs the validation methods for the current wizard step (the value of $ws) and forwards to wizard_validation with the resulting errors.<li>prepare: runs beforePrepare, prepare and afterPrepare.<li>save: checks the request token against double submits, validates, runs beforeMain, main and afterMain and keeps form, forward and errors in the session so that a repeated submit can be recovered.</ul>
 *
 * @see BaseViewAction
 */
@Deprecated
public abstract class BaseUpdateAction extends BaseViewAction
{
  public static final String REQUEST_TOKEN_OVERRIDE = "$override_tokens";
  public static final String REQUEST_FORM_STATE     = "$form_state";
  public static final String REQUEST_TOKEN          = "$token";
  public static final String REQUEST_RECOVERED      = "$recovered";
  public static final String STATE_PREPARE          = "prepare";
  public static final String STATE_SAVE             = "save";
  public static final String STATE_VALIDATE         = "validate";
  public static final String FORWARD_CANCEL         = "cancel";
  public static final String FORWARD_PREPARE        = "prepare";
  public static final String FORWARD_INVALID_TOKEN  = "prepare";

  private static final Logger LOG = Logger.getLogger(BaseUpdateAction.class);

  private static final String CURRENT_TOKEN_KEY = BaseUpdateAction.class.getName() + ".CURRENT_TOKEN_KEY";
  private static final String UPDATE_PROCESSED_FOR_REQUEST = BaseUpdateAction.class.getName() + ".UPDATE_PROCESSED_FOR_REQUEST"; 

  private static final String FORM_KEY = BaseUpdateAction.class.getName() + ".FORM_KEY";
  private static final String FORWARD_KEY = BaseUpdateAction.class.getName() + ".FORWARD_KEY";
  private static final String ERRORS_KEY = BaseUpdateAction.class.getName() + ".ERRORS_KEY";

  /**
   * Called before {@link #prepare(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse) }
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return An action forward, or null to continue with prepare
   */
  protected ActionForward beforePrepare(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response)
  {
    return null;
  }
  
  /**
   * Can be used in a wizard to validate a transition. Will be called before {@link #validate(ActionMapping, ActionForm, HttpServletRequest, String) }
   * 
   * @param mapping
   * @param form
   * @param request
   * @param currentStep
   * @return An action errors object
   */
  protected ActionErrors beforeValidate(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        String currentStep)
  {
    return null;
  }

   /**
   * Can be used in a wizard to validate a transition
   * 
   * @param mapping
   * @param form
   * @param request
   * @param currentStep
   * @return An action errors object
   */
  protected ActionErrors validate(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  String currentStep)
  {
    return null;
  }

  
  /**
   * Can be used in a wizard to validate a transition
   * 
   * @param mapping
   * @param form
   * @param request
   * @param currentStep
   * @return An action errors object
   */
  protected ActionErrors afterValidate(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       String currentStep)
  {
    return null;
  }

  /**
   * Prepares the page; by default forwards to the prepare forward.
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return Appropriate action forward based on step if a wizard
   */
  protected ActionForward prepare(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response)
  {
    return mapping.findForward(FORWARD_PREPARE);
  }

  /**
   * Can be used to transition and process in a wizard. 
   * 
   * @param mapping
   * @param form
   * @param request
   * @param response
   * @return Appropriate action forward based on step if a wizard
   */
  protected ActionForward afterPrepare(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response,
                                       ActionForward defaultForward)
  {
    return null;
  }
  

  @Override
  ActionForward executeImpl( ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response )
  {
    String state = getValueFromRequest(request, REQUEST_FORM_STATE, STATE_PREPARE);

    if (STATE_VALIDATE.equals(state)) {
      String currentStep = getValueFromRequest(request, "$ws", null);
      ActionErrors errors = processValidate(mapping, form, request, currentStep);
      return wizardValidationError(mapping, form, request, errors, currentStep);
    }

    if (STATE_PREPARE.equals(state)) {
      return processPrepare(mapping, form, request, response);
    }

    if (!STATE_SAVE.equals(state)) {
      LOG.error("Invalid state for guarded action " + state);
      return mapping.findForward("error");
    }

    request.setAttribute(BaseUpdateAction.REQUEST_FORM_STATE, BaseUpdateAction.STATE_PREPARE);
    HttpSession session = request.getSession();
    synchronized (session.getId()) {
      String requestToken = request.getParameter(REQUEST_TOKEN);
      String currentToken = (String) session.getAttribute(CURRENT_TOKEN_KEY);
      boolean override = "true".equals(request.getParameter(REQUEST_TOKEN_OVERRIDE));
  
      if (request.getAttribute(UPDATE_PROCESSED_FOR_REQUEST) == null) {
        if (currentToken != null && currentToken.equals(requestToken) && !override) {
          if (request.getAttribute(REQUEST_RECOVERED) == null) {
            request.setAttribute(REQUEST_RECOVERED, Boolean.TRUE);
            LOG.error("recover from double submit. " + request.getServletPath());
            return recover(mapping, form, request, response);
          } else {
            LOG.error("Cannot recover from update action more than one time during request.");
            return handleInvalidToken(mapping, form, request, response);
          }
        } else if (!isTokenValid(request, true) && !override) {
          return handleInvalidToken(mapping, form, request, response);
        }
      }
      request.setAttribute(UPDATE_PROCESSED_FOR_REQUEST, Boolean.TRUE);
      session.removeAttribute(FORM_KEY);
      session.removeAttribute(FORWARD_KEY);
      session.removeAttribute(ERRORS_KEY);

      session.setAttribute(CURRENT_TOKEN_KEY, requestToken);
      ActionErrors errors = processValidate(mapping, form, request, null);
      if (errors != null && errors.size() > 0) {
        saveErrors(request, errors);
        ActionForward prepared = processPrepare(mapping, form, request, response);
        session.setAttribute(FORM_KEY, form);
        session.setAttribute(FORWARD_KEY, prepared);
        session.setAttribute(ERRORS_KEY, request.getAttribute("org.apache.struts.action.ERROR"));
        return prepared;
      }
      
      ActionForward pre = null;
      ActionForward main = null;
      ActionForward post = null;
  
      pre = beforeMain(mapping, form, request, response);
      if (continueMethodChain(pre)) {
        main = main(mapping, form, request, response);
        if (continueMethodChain(main))
          post = afterMain(mapping, form, request, response, main);
      }
      
      getOutputMap(request).clear();
      
      ActionForward forward;
      if (post != null) {
        forward = post;
      } else if (main != null) {
        forward = main;
      } else {
        forward = pre;
      }

      session.setAttribute(FORM_KEY, form);
      session.setAttribute(FORWARD_KEY, forward);
      session.setAttribute(ERRORS_KEY, request.getAttribute("org.apache.struts.action.ERROR"));

      return forward;
    }
  }

  
  private ActionForward wizardValidationError(ActionMapping mapping, ActionForm form, HttpServletRequest request, ActionErrors errors, String currentStep) {
    ArrayList properties = new ArrayList();
    for (Iterator i = errors.properties(); i.hasNext(); ) {
      properties.add(i.next());
    }
    
    request.setAttribute("properties", properties);
    
    saveErrors(request, errors);
    request.setAttribute("$replace", Boolean.FALSE);
    return mapping.findForward("wizard_validation");
  }

  private ActionErrors processValidate(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       String currentStep) {
    ActionErrors ae = new ActionErrors();
    ae.add(beforeValidate(mapping, form, request, currentStep));
    ae.add(validate(mapping, form, request, currentStep));
    ae.add(afterValidate(mapping, form, request, currentStep));
    getOutputMap(request).clear();
    return ae;
  }

  private ActionForward processPrepare(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
    ActionForward pre = null;
    ActionForward main = null;
    ActionForward post = null;

    pre = beforePrepare(mapping, form, request, response);
    if (continueMethodChain(pre)) {
      main = prepare(mapping, form, request, response);
      if (continueMethodChain(main))
        post = afterPrepare(mapping, form, request, response, main);
    }
    
    getOutputMap(request).clear();
    
    if (post != null) 
      return post;
    if (main != null)
      return main;

    return pre;
  }

  private ActionForward recover(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) {
    HttpSession session = request.getSession();
    form = (ActionForm) session.getAttribute(FORM_KEY);

    if ("request".equals(mapping.getScope())) {
      request.setAttribute(mapping.getAttribute(), form);
    } else {
      try {
        if (form != null && mapping.getAttribute() != null) {
          session.setAttribute(mapping.getAttribute(), BeanUtils.cloneBean(form));
        }
      } catch (Exception ee) {
        LOG.error("Error cloning bean", ee);
      }
    }

    ActionErrors errors = (ActionErrors) session.getAttribute(ERRORS_KEY);
    if (errors != null) {
      saveErrors(request, errors);
    }

    return (ActionForward) session.getAttribute(FORWARD_KEY);
  }
  
  protected ActionForward handleInvalidToken(ActionMapping mapping,
                                             ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response) {
    ActionForward forward = mapping.findForward(FORWARD_INVALID_TOKEN);
    if (forward == null) {
      forward = mapping.findForward("error");
    }
    return forward;
  }
}
