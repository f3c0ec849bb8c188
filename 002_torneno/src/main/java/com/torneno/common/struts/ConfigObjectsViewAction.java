package com.torneno.common.struts;

import com.torneno.common.config.ConfigObjectRepository;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows, as plain text, the configuration objects the server has loaded, one name a line.
 */
public class ConfigObjectsViewAction extends BaseViewAction {
  @Override
  protected ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    response.setContentType("text/plain;charset=UTF-8");
    try {
      PrintWriter out = response.getWriter();
      for (String name : ConfigObjectRepository.getInstance().getConfigObjectNames()) {
        out.println(name);
      }
      out.flush();
    } catch (IOException e) {
      throw new IllegalStateException("Could not write the configuration objects", e);
    }
    return null;
  }
}
