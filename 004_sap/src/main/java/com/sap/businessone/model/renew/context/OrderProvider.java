/*
 * Keeps a deployment order number per model in a properties file keyed by the model's relative
 * name. The constructor loads the package's sort file and falls back to a predefined one; if
 * neither can be read, it logs a warning and getOrder returns 0 for every model. save rewrites the
 * package's sort file from a model list, and getOrder reads the loaded values.
 */
package com.sap.businessone.model.renew.context;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.sdk.Model;
import com.sap.businessone.model.renew.util.ContentPackageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class OrderProvider {
    private DeployContext context;
    private Properties props;
    private boolean isLoaded = false;
    private static final Log logger = LogFactory.getLogger(OrderProvider.class);

    public OrderProvider(DeployContext context) {
        this.context = context;
        this.props = new Properties();

        try {
            // A failed load is not fatal: the IOException from the fallback file is logged and
            // isLoaded stays false.
            this.load();
        } catch (IOException e) {
            logger.warn(e.getMessage());
            this.isLoaded = false;
        }

    }

    private void load() throws IOException {
        String sortFileName = ContentPackageUtil.getSortFilePath(this.context.getSchemaName(), this.context.getConfig().getPackageId());

        // Any IOException here, whether a missing file or a read error during load, sends control
        // to the predefined file below.
        try {
            FileInputStream fis = new FileInputStream(sortFileName);
            Throwable primaryError = null;

            // This try/finally closes the stream the way try-with-resources would. A close failure
            // is added as suppressed to an earlier error, or propagates by itself if there was
            // none. The same shape repeats below and in save.
            try {
                this.props.load(fis);
                this.isLoaded = true;
            } catch (Throwable loadError) {
                primaryError = loadError;
                throw loadError;
            } finally {
                if (fis != null) {
                    if (primaryError != null) {
                        try {
                            fis.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        fis.close();
                    }
                }

            }
        } catch (IOException e) {
            // Fall back to the predefined sort file when the package's own one cannot be read
            sortFileName = ContentPackageUtil.getPredefinedSortFilePath(this.context.getSchemaName(), this.context.getConfig().getPackageId());
            // An IOException from this fallback leaves load and reaches the constructor.
            FileInputStream fis = new FileInputStream(sortFileName);
            Throwable primaryError = null;

            try {
                this.props.load(fis);
                this.isLoaded = true;
            } catch (Throwable loadError) {
                primaryError = loadError;
                throw loadError;
            } finally {
                if (fis != null) {
                    if (primaryError != null) {
                        try {
                            fis.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        fis.close();
                    }
                }

            }
        }

    }

    public void save(List<Model> models) throws IOException {
        // Earlier entries are dropped; for duplicate relative names, the last model's order wins.
        this.props.clear();
        Iterator<Model> iterator = models.iterator();

        while(iterator.hasNext()) {
            Model model = iterator.next();
            this.props.put(model.getRelativeName(), String.valueOf(model.getOrder()));
        }

        // Writes the package's own sort file, not the predefined one, so the next load for this
        // package reads these orders first.
        String sortFileName = ContentPackageUtil.getSortFilePath(this.context.getSchemaName(), this.context.getConfig().getPackageId());
        logger.info("The name of sort file is : " + sortFileName);
        File sortFile = new File(sortFileName);
        if (!sortFile.exists()) {
            // createNewFile throws IOException if the parent directory does not exist.
            sortFile.createNewFile();
        }

        FileOutputStream fos = new FileOutputStream(sortFile);
        Throwable primaryError = null;

        try {
            // A null comment writes no comment text, but Properties.store still adds its timestamp
            // comment line.
            this.props.store(fos, null);
        } catch (Throwable storeError) {
            primaryError = storeError;
            throw storeError;
        } finally {
            if (fos != null) {
                if (primaryError != null) {
                    try {
                        fos.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    fos.close();
                }
            }

        }

    }

    public int getOrder(Model model) {
        if (this.isLoaded) {
            String orderStr = this.props.getProperty(model.getRelativeName());
            // A missing or empty value yields 0 and an entry of 3 yields 3, while a non-numeric
            // value throws NumberFormatException.
            return orderStr != null && !"".equals(orderStr) ? Integer.parseInt(orderStr) : 0;
        } else {
            return 0;
        }
    }
}
