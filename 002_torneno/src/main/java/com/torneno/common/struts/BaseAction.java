/*
 * Base for Struts actions. execute resolves a message bundle for the concrete class, makes sure a
 * Tiles component context exists and checks access before handing off to executeImpl; any
 * Throwable becomes the error forward. Access checks are off unless a subclass overrides
 * requiresAuthorization. When they are on, authorize runs an authorization interceptor and reports
 * a denial as an error message. The add and save helpers all go to MessagingUtil, using the
 * resolved bundle unless the caller passes one.
 */
package com.torneno.common.struts;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.i18n.LocaleUtils;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityContextProviderServiceContextImpl;
import com.torneno.security.authz.ActionNameResolver;
import com.torneno.security.authz.AppianAuthorizationProvider;
import com.torneno.security.authz.AuthorizationException;
import com.torneno.security.authz.AuthorizationMethodInterceptor;
import com.torneno.security.authz.AuthorizationProvider;
import com.torneno.security.authz.NoOpMethodInvocation;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.tiles.ComponentContext;

@Deprecated
public abstract class BaseAction extends Action {
	
  /**
   * Key and bundle used for every ActionError built from an ErrorCode; the formatted text is
   * passed as the key's only argument.
   */
  private static final String ERROR_CODE_MSG_KEY = "appianErrorCode.holder";
  private static final String ERROR_CODE_MSG_BUNDLE_KEY = "p-errors-i18n";
  
	/**
	 * Forward names that execute looks up on the mapping: no_access for denied users, and error as
	 * the fallback and for failures.
	 */
	public final static String FORWARD_ERROR = "error";
	public final static String FORWARD_NO_ACCESS = "no_access";
	public final static String FORWARD_SUCCESS = "success";
	
	/**
	 * Request attribute that holds the parsed multipart map, so a request body is parsed at most
	 * once.
	 */
	private final static String REQUEST_MULTIPART_PARAMETERS = BaseAction.class.getName() + ".MULTIPART_PARAMETERS";

	private static MultipleTokenProcessor _token = MultipleTokenProcessor.getInstance();

	private static final Logger LOG = Logger.getLogger(BaseAction.class);

	/**
	 * Bundle for this instance. initBundle sets it lazily, and the helpers that take no bundle use
	 * it; it stays null if no class has one.
	 */
	private String _bundle;

	/**
	 * Looks up the config object on each call. The disk factory uses the returned tracker to clean
	 * up temporary upload files.
	 */
	private static FileCleaningTracker getFileCleaningTracker() {
		FileCleaningTrackerConfig config = ConfigObjectRepository.getConfigObject(FileCleaningTrackerConfig.class);
		return config.getInstance();		
	}

	/**
	 * Maps field names to values: form fields to String arrays and file fields to FileItem
	 * objects. A non-multipart request gets a copy of the servlet parameter map.
	 */
	public static Map decodeParameters(HttpServletRequest request) {
		Map parameters = new HashMap();

		if (FileUpload.isMultipartContent(request)) {

			// Multipart requests are parsed once and cached on the request
			if (request.getAttribute(REQUEST_MULTIPART_PARAMETERS) != null) {
				return (Map) request.getAttribute(REQUEST_MULTIPART_PARAMETERS);
			}
			// The empty map is cached before parsing and filled in place below. A later call
			// during the same request gets the same instance, which stays empty if parsing fails.
			request.setAttribute(REQUEST_MULTIPART_PARAMETERS, parameters);

            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Items up to 10 * 1024 * 1024 = 10485760 bytes stay in memory; larger ones go to
            // temporary files.
            factory.setSizeThreshold(10 * (1024 * 1024));
            factory.setFileCleaningTracker(getFileCleaningTracker());
          
            FileUpload upload = new FileUpload(factory);
            List/*FileItem*/ fileItems = null;  
            // This possibly null encoding decodes both the part headers and the form field values.
            String encoding = request.getCharacterEncoding();
  			
            // If parsing fails, fileItems stays null and the empty cached map is returned.
            try {
    			upload.setHeaderEncoding(encoding);
                fileItems = upload.parseRequest(request);
            } catch (FileUploadException e) {
            }
            
            Map listsMap = new HashMap();
            if (fileItems != null) {
            	for (Iterator iterator = fileItems.iterator(); iterator.hasNext();) {
            		FileItem fileItem = (FileItem) iterator.next();
            		
                	String fieldName = null;
                	List values = null;
            		// Repeated form field names keep their values in order, so two "tag" fields a
            		// and b end up as {"a","b"}. A later file field with the same name replaces
            		// the earlier FileItem.
            		if (fileItem.isFormField()) {
                    	fieldName = fileItem.getFieldName();
                    	values = (List)listsMap.get(fieldName);
                    	if (values == null)
                    		listsMap.put(fieldName, values=new ArrayList());
            			try {
							// A value in an unsupported encoding is logged and left out.
							values.add(encoding == null ? fileItem.getString() : fileItem.getString(encoding));
						} catch (UnsupportedEncodingException uee) {
							LOG.error(uee);
						}
            		} else {
            			parameters.put(fileItem.getFieldName(), fileItem);
            		}
            	}

            	String key = null;
            	// Lists become String arrays only after all items are read, matching the value
            	// type of getParameterMap.
            	for (Iterator keyIterator = listsMap.keySet().iterator(); keyIterator.hasNext();) {
            		key = (String) keyIterator.next();
            		parameters.put(key, ((List)listsMap.get(key)).toArray(new String[0]));
            	}
            	
            }
            return parameters;
		} else {
			// Returns a new HashMap, so changes to the result do not reach the request's parameter
			// map.
			return Maps.newHashMap(request.getParameterMap());
		}

	}

    public void addError(HttpServletRequest request, AppianException exception) {
      MessagingUtil.addError(request, exception);
    }

	@Deprecated
	public void addError(HttpServletRequest request, String key) {
	  MessagingUtil.addError(request, new ActionError(key), _bundle);
	}

	public void addError(HttpServletRequest request, ActionError error) {
		MessagingUtil.addError(request, error, _bundle);
	}
  public void addError(HttpServletRequest request, ActionError error, String bundle) {
    MessagingUtil.addError(request, error, bundle);
  }

  public void addError(HttpServletRequest request, String property, ActionError error) {
		MessagingUtil.addError(request, property, error, _bundle);
	}
  public void addError(HttpServletRequest request, String property, ActionError error, String bundle) {
    MessagingUtil.addError(request, property, error, bundle);
  }
  
  /**
   * Formats the message in the request's locale and appends the code's string form in parentheses.
   */
  private static ActionError generateActionErrorFromAppianErrorCode(final HttpServletRequest request, final ErrorCode errorCode, final Object[] args) {
    Locale locale = LocaleUtils.getCurrentLocale(request);
    return new ActionError(ERROR_CODE_MSG_KEY, errorCode.getMessage(new LocaleFormatter(locale), args) + " (" + errorCode + ")");
  }

  public void addError(HttpServletRequest request, ErrorCode errorCode, Object... errorCodeArguments) {
    ActionError errorCodeAE = generateActionErrorFromAppianErrorCode(request, errorCode, errorCodeArguments);
    // Error-code messages always go to ERROR_CODE_MSG_BUNDLE_KEY, not to this action's bundle.
    MessagingUtil.addError(request, errorCodeAE, ERROR_CODE_MSG_BUNDLE_KEY);
  }
  
  public void addError(HttpServletRequest request, String property, ErrorCode errorCode, Object... errorCodeArguments) {
    ActionError errorCodeAE = generateActionErrorFromAppianErrorCode(request, errorCode, errorCodeArguments);
    MessagingUtil.addError(request, property, errorCodeAE, ERROR_CODE_MSG_BUNDLE_KEY);
  }

  public void addMessage(HttpServletRequest request, ActionMessage message) {
		MessagingUtil.addMessage(request, message, _bundle);
	}
  public void addMessage(HttpServletRequest request, ActionMessage message, String bundle) {
    MessagingUtil.addMessage(request, message, bundle);
  }

	public void addMessage(HttpServletRequest request, String property, ActionMessage message) {
		MessagingUtil.addMessage(request, property, message, _bundle);
	}
  public void addMessage(HttpServletRequest request, String property, ActionMessage message, String bundle) {
    MessagingUtil.addMessage(request, property, message, bundle);
  }

	protected void saveErrors(HttpServletRequest request, ActionErrors errors) {
		MessagingUtil.saveErrors(request, errors, _bundle);
	}
  protected void saveErrors(HttpServletRequest request, ActionErrors errors, String bundle) {
    MessagingUtil.saveErrors(request, errors, bundle);
  }

  protected void saveMessages(HttpServletRequest request, ActionMessages messages) {
		MessagingUtil.saveMessages(request, messages, _bundle);
	}
  protected void saveMessages(HttpServletRequest request, ActionMessages messages, String bundle) {
    MessagingUtil.saveMessages(request, messages, bundle);
  }

	public final ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			// The bundle is resolved before anything can add messages, including the error added
			// when authorization is denied.
			initBundle();
			if (ComponentContext.getContext(request)==null) 
				ComponentContext.setContext(new ComponentContext(), request);
			if (canAccess(mapping, request)) {
			  return executeImpl(mapping, form, request, response);			
			} else {
			  LOG.warn("Current user has no access to this action " + mapping.getPath());
			  // Falls back to the error forward when the mapping has no no_access forward; the
			  // result is null if neither exists.
			  ActionForward forward = mapping.findForward(FORWARD_NO_ACCESS);
			  if (forward == null) {
			    forward = mapping.findForward(FORWARD_ERROR);
			  }
			  return forward;
			}
		} catch (Throwable e) {
		  // Every Throwable, including authorization failures that do not wrap
		  // AuthorizationException, is logged and routed to the error forward.
		  LOG.error("Error executing action: " + e.getMessage(), e);
			return mapping.findForward(FORWARD_ERROR);
		}
	}
	
	/**
	 * Walks from the concrete class up its superclasses and keeps the first configured bundle, so
	 * a subclass without an entry inherits its parent's. Once the bundle is found, later calls
	 * skip the lookup; if none is found, the lookup repeats on every execute.
	 */
	protected void initBundle() {
		if (_bundle == null) {
			BundleConfig config = ConfigObjectRepository.getConfigObject(BundleConfig.class);
			Class aclass = getClass();
			while (aclass != null) {
				String bundle = config.getBundle(aclass);
				if (bundle != null) {
					_bundle = bundle;
					return;
				}
				aclass = aclass.getSuperclass();
			}
		}
	}
	
	/**
	 * This abstract method is package-private, so only classes in this package can implement it.
	 */
	abstract ActionForward executeImpl(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response);
	
	public static String getValueFromRequest(HttpServletRequest request, String key) {
		return getValueFromRequest(request, key, null);
	}
	
	/**
	 * Checks, in order, the request attribute, a non-empty parameter, the first value of a decoded
	 * field, then the attribute again; FileItem values are skipped. An empty plain parameter still
	 * comes back as "" at step 3, because the copied parameter map holds {""} for it.
	 */
	public static String getValueFromRequest(HttpServletRequest request, String key, String defaultValue) {
		Object value = request.getAttribute(key);
		if (value!=null) return value.toString(); //1. from request
		
		String parameter = request.getParameter(key); //2. from request regular parameters
		if (parameter!=null && !"".equals(parameter)) return parameter;
		
		Map parameters = decodeParameters(request); //3. or from 'decoded' parameters (if defined). MultipartRequest
		value = parameters.get(key);
		if (value!=null && value instanceof Object[]) {
			Object[] values = (Object[]) value;
			if (values.length>0) return values[0].toString(); 
		}
		
		value = request.getAttribute(key);
		if (value!=null) return value.toString(); //4. from request (again)

		return defaultValue;
	}
	/**
	 * Grants access unless requiresAuthorization returns true, in which case authorize decides;
	 * the mapping is not used.
	 */
	protected boolean canAccess(ActionMapping mapping, HttpServletRequest request) {
		if (this.requiresAuthorization(request)) {
		  return this.authorize(request);
		} else {
		  // by default we will ignore the authZ/authN, but any struts action that needs to use it can override this and update the return value.
		  return true;
		}
	}
	/**
	 * return a boolean indicating whether or not this Struts action should be authorized.
	 * 
	 * <b>By default returns false</b>
	 */
	protected boolean requiresAuthorization(final HttpServletRequest request) {
		return false;
	}
	
	/**
	 * Returns a unique name for this action.  
	 * <p>
	 * Defaults to the fully qualified class name.
	 * 
	 * @return the unique identifier of the action.
	 */
	protected String getAuthorizationActionName(final HttpServletRequest request) {
		return this.getClass().getName();
	}
	
	/**
	 * Delegate to {@link WebServiceContextFactory}. For "no service context" action classes,
	 * this should be overridden to avoid calling that factory.
	 */
	protected ServiceContext getServiceContext(final HttpServletRequest request) {
		return WebServiceContextFactory.getServiceContext(request);
	}
	
	/**
	 * @return an AppianAuthorizationProvider
	 */
	protected AuthorizationProvider getAuthorizationProvider() {
		return new AppianAuthorizationProvider();
	}
	
	/**
	 * Authorize the input request for this action class.
	 * Note: This method is <code>final</code> because it should <b>NOT</b> be overridden by subclasses.  
	 * New users should override hooks provided instead.
	 * 
	 * @return <code>true</code> if authorized, <code>false</code> after adding an error otherwise
	 */
	private final boolean authorize(final HttpServletRequest request) {
		// The provider, service context and action name all come from overridable hooks, so
		// subclasses can change the check without overriding this method.
		final AuthorizationProvider authzProvider = this.getAuthorizationProvider();
		final ServiceContext serviceContext = this.getServiceContext(request);
		final SecurityContextProvider secCtxProvider = new SecurityContextProviderServiceContextImpl(serviceContext);
		
		// Ignores the invocation and names the check through getAuthorizationActionName for this
		// request.
		final ActionNameResolver resolver = new ActionNameResolver() {
			public String getActionName(final MethodInvocation invocation) {
				return BaseAction.this.getAuthorizationActionName(request);
			}
		};
		final MethodInterceptor interceptor = new AuthorizationMethodInterceptor(authzProvider, secCtxProvider, "struts", resolver);
		final MethodInvocation invocation = new NoOpMethodInvocation();
		
		try {
			// Invoking the interceptor on a no-op invocation runs only its check; a normal return
			// means access is granted.
			interceptor.invoke(invocation);
			return true;
    } catch(AppianRuntimeException e) {
      // Only an AppianRuntimeException that wraps AuthorizationException counts as a denial, which
      // adds the insufficient-privileges error and returns false. Other exceptions are rethrown
      // and reach execute's catch.
      if(e.isDelegateInstanceOf(AuthorizationException.class)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("The user " + serviceContext + " is not authorized to access this struts action.", e);
        }
        addError(request, ErrorCode.AUTHZ_INSUFFICIENT_PRIVILEGES_FOR_THIS_UI);
        return false;
      } else {
        throw e;
      }
    } catch(RuntimeException e) {
			throw e;
		} catch(Throwable t) {
			// Checked throwables are wrapped so the method declares no exceptions.
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Not supported; tokens are created with {@link #saveToken(HttpServletRequest)}.
	 */
	protected String generateToken(final HttpServletRequest request) {
	  // Always throws AbstractMethodError; execute's Throwable catch also turns this into the
	  // error forward.
	  throw new AbstractMethodError("do not call generate token.");
	}
	
	protected boolean isTokenValid(HttpServletRequest request) {
		return _token.isTokenValid(request, false);
	}
	protected boolean isTokenValid(HttpServletRequest request, boolean reset) {
		return _token.isTokenValid(request, reset);
	}

	protected void resetToken(HttpServletRequest request) {
		_token.invalidateToken(request);
	}

	protected void saveToken(HttpServletRequest request) {
		_token.generateToken(request);
	}
}
