package com.sap.businessone.installer.wizard.collector.silent;

import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;
import com.sap.businessone.installer.wizard.collector.ICollectorHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Collector handler for silent mode. Collectors are kept by ID in a HashMap, so registering an ID
 * again replaces the earlier collector.
 */
public final class SilentCollectorHandler implements ICollectorHandler<AbstractSilentCollector> {

    private static final WizardLogger LOGGER = LoggerFactory.getLogger(SilentCollectorHandler.class);

    private final Map<String, AbstractSilentCollector> collectors;

    public SilentCollectorHandler() {
        this.collectors = new HashMap<>();
    }

    /**
     * Registers a collector instance for a specific ID.
     *
     * @param id
     *         of the collector
     * @param collector
     *         instance of concrete collector
     */
    @Override
    public void registerCollector(final String id, final AbstractSilentCollector collector) {
        collectors.put(id, collector);
    }

    /**
     * Activates a collector.
     *
     * @param id
     *         of the collector
     */
    @Override
    public void activateCollector(final String id) {
        // An unregistered ID is ignored; nothing is thrown or logged.
        if (collectors.containsKey(id)) {
            collectors.get(id)
                      .activate();
        }
    }

    /**
     * Data is read from collector into model.
     *
     * @param id
     *         of the collector
     */
    @Override
    public void useCollector(final String id) {
        // An unregistered ID is ignored, as in activateCollector.
        if (collectors.containsKey(id)) {
            collectors.get(id)
                      .collectData();
        }
    }

    /**
     * @param id
     *         of the collector
     *
     * @return true if already registered
     */
    @Override
    public boolean isRegistered(final String id) {
        return collectors.containsKey(id);
    }

    /**
     * Logs information.
     *
     * @param title
     *         brief description
     * @param message
     *         extensive explanation
     */
    @Override
    public void reportInfo(final String title, final String message) {
        // Only the message is logged; the title is dropped. The same holds for warnings and
        // errors.
        LOGGER.info(LoggingContext.DEFAULT, message);
    }

    /**
     * Logs a warning.
     *
     * @param title
     *         brief description
     * @param message
     *         extensive explanation
     */
    @Override
    public void reportWarning(final String title, final String message) {
        LOGGER.warning(LoggingContext.DEFAULT, message);
    }

    /**
     * Logs an error.
     *
     * @param title
     *         brief description
     * @param message
     *         extensive explanation
     */
    @Override
    public void reportError(final String title, final String message) {
        LOGGER.severe(LoggingContext.DEFAULT, message);
    }

    /** Installation progress is not reported. */
    @Override
    public void reportProgress(String message) {
        // WILL NOT BE REPORTED OUTSIDE GUI
    }
}
