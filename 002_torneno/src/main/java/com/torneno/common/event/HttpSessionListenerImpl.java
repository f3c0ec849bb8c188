/*
 * Bridges servlet session lifecycle events to the user event source. When the container creates a
 * session, its idle timeout is set from the admin security configuration. When the container
 * destroys a session that still holds a service context, a logout UserEvent carrying the session's
 * uuid attribute is handed to the UserEventSource singleton, which passes it to its listeners.
 * Constructing this listener also registers an UnlockProcessListener with that singleton.
 */
package com.torneno.common.event;

import com.torneno.process.common.util.UnlockProcessListener;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suite.cfg.AdminSecurityConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

/**
 * Listen for session death and pass a logged in service context to the user
 * event source
 * 
 */
public class HttpSessionListenerImpl implements HttpSessionListener {
	private static final String LOG_NAME = HttpSessionListenerImpl.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);

	public HttpSessionListenerImpl() {
		LOG.debug("Registering homeless listeners");
		// Each construction adds one more UnlockProcessListener, because addListener on the source
		// does not check for duplicates.
		UserEventSource.getInstance().addListener(new UnlockProcessListener());
	}

	public void sessionCreated(HttpSessionEvent sessionEvent_) {
		AdminSecurityConfiguration securityConfig = ConfigurationFactory
				.getConfiguration(AdminSecurityConfiguration.class);

		Integer sessionTimeoutInMinutes = securityConfig
				.getSessionTimeoutInMinutes();

		// The configuration gives minutes but the servlet API takes seconds, so a value of 30
		// becomes 1800.
		sessionEvent_.getSession().setMaxInactiveInterval(
				(int) TimeUnit.MINUTES.toSeconds(sessionTimeoutInMinutes));
	}

	public void sessionDestroyed(HttpSessionEvent sessionEvent_) {
		LOG.debug("sessionDestroyed");
		HttpSession session = sessionEvent_.getSession();
		ServiceContext sc = WebServiceContextFactory.getServiceContext(session);
		// A null context means the session carries no service context, so no logout event is sent.
		if (sc != null) {
			// getAttribute returns null when the session never stored a uuid, and the event then
			// carries null.
			UserEvent event = new UserEvent(sc, (String) session.getAttribute("session.uuid"));
			UserEventSource.getInstance().onLogout(event);
		}
	}

}
