/*
 * Binds landscape services to the web application's lifecycle: startup schedules a recurring
 * refresh of the designer service's host name and initializes the landscape repository; shutdown
 * cancels that refresh through the future kept in scheduledTask.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.businessone.sld.utils.NetworkUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class SldServiceContextListener implements ServletContextListener {

	private ScheduledFuture<?> scheduledTask;

	@Override
	public void contextInitialized(ServletContextEvent sce) {

		// start DNS update
		scheduleDnsUpdate();
		// prepare repository shares
		initializeShares();
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// cancel DNS update
		cancelDnsUpdate();
	}

	private void scheduleDnsUpdate() {
		LandscapeDesignerService ldService = WebContext.getBeanFactory()
				.getBean(LandscapeDesignerService.class);
		// Runs at once, then two minutes after each run ends; the bean is fetched once and
		// captured by the lambda.
		scheduledTask = ExecutionManager.getScheduledInstance().scheduleWithFixedDelay(() -> {
			ldService.setFullyQualifiedDomainName(NetworkUtils.getCanonicalHostName());
		}, 0, 2, TimeUnit.MINUTES);
	}

	private void cancelDnsUpdate() {

		// Passing false lets a run already under way finish rather than interrupting it.
		scheduledTask.cancel(false);
	}

	private void initializeShares() {

		// initialize landscape repository
		LandscapeRepositoryService lrService = WebContext.getBeanFactory()
				.getBean(LandscapeRepositoryService.class);
		lrService.initialize();
	}
}
