package com.torneno.common.struts;

import com.torneno.common.config.ConfigObjectRepository;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;

/**
 * Takes the Struts config file list from the commaSeparatedFiles of StrutsConfig.
 * 
 * In appian.config add:
 * <!-- StrutsConfig -->
 * <bean id="com.torneno.common.struts.StrutsConfig" class="com.torneno.common.struts.StrutsConfig">
 * 	<property name="commaSeparatedFiles">
 * 		<value>/WEB-INF/struts-config-fs.xml,/WEB-INF/struts-config-ms.xml</value>
 * 	</property>
 * </bean>
 * 
 * In web.xml:
 * 	<servlet>
 * 		<servlet-name>action</servlet-name>
 * 		<servlet-class>com.torneno.common.struts.AppianActionServlet</servlet-class>
 * 		...
 * 	</servlet>
 * 
 */
public class AppianActionServlet extends ActionServlet {
	
	@Override
	protected void initOther() throws ServletException {
		// Runs after the parent's initOther so this assignment replaces whatever the parent put in
		// config. The Struts config file list then comes from StrutsConfig instead of web.xml.
		super.initOther();
		StrutsConfig struts_config = ConfigObjectRepository.getConfigObject(StrutsConfig.class);
		this.config = struts_config.getCommaSeparatedFiles();		
	}
}
