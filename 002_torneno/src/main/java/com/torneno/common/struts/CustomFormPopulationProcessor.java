/*
 * Struts Tiles request processor that keeps request parameters starting with ACP~ or PP~, or with
 * pickerType_ followed by either prefix, out of action form population. It first unwraps a
 * multipart wrapper to reach the underlying request. When that request is a PortalRequest, it
 * hides each matching parameter and records its name. After the standard population it unhides
 * every recorded name on the same PortalRequest. Requests that are not PortalRequests are
 * populated unchanged.
 */
package com.torneno.common.struts;

import com.torneno.ap2.PortalRequest;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;
import org.apache.struts.upload.MultipartRequestWrapper;

public class CustomFormPopulationProcessor extends TilesRequestProcessor {

  private static final Logger LOG = Logger.getLogger(CustomFormPopulationProcessor.class);

  private static final String ACP_PARAM_PREFIX = "ACP~";
  private static final String PP_PARAM_PREFIX = "PP~";
  private static final String PICKER_TYPE_PREFIX = "pickerType_";
  private static final String ACP_PICKER_TYPE_PREFIX = PICKER_TYPE_PREFIX + ACP_PARAM_PREFIX;
  private static final String PP_PICKER_TYPE_PREFIX = PICKER_TYPE_PREFIX + PP_PARAM_PREFIX;

  @Override
  protected void processPopulate(HttpServletRequest request, HttpServletResponse response, ActionForm form, ActionMapping mapping) throws ServletException {
    HttpServletRequest originalRequest = request;
    // Multipart submissions arrive wrapped, so the wrapper is removed only to find a possible
    // PortalRequest underneath.
    if (request instanceof MultipartRequestWrapper) {
      request = ((MultipartRequestWrapper)request).getRequest();
    }

    Set<String> hidenParameters = null;
    if (request instanceof PortalRequest) {
      Enumeration<String> names = request.getParameterNames();
      PortalRequest pq = (PortalRequest) request;
      hidenParameters = new HashSet<String>();

      while(names.hasMoreElements()) {
        String name = names.nextElement();
        if (name != null && (name.startsWith(ACP_PARAM_PREFIX) || name.startsWith(PP_PARAM_PREFIX) || name.startsWith(ACP_PICKER_TYPE_PREFIX) || name.startsWith(PP_PICKER_TYPE_PREFIX))) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Hidding request parameter: " + name);
          }
          hidenParameters.add(name);
          pq.hideParameter(name);
        }
      }
    }

    // The original, possibly wrapped, request is what gets populated, so multipart handling still
    // applies.
    super.processPopulate(originalRequest, response, form, mapping);

    // The set is non-null only when the request was a PortalRequest, so this cast matches the one
    // made above.
    if (hidenParameters != null) {
      PortalRequest pq = (PortalRequest) request;
      for (String removedParameter : hidenParameters)
        pq.unhideParameter(removedParameter);
    }
  }

}
