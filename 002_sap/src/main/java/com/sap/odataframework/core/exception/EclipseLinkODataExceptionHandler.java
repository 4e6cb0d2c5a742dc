/*
 * Maps an exception raised while serving an OData request to an ODataServiceException with a
 * numeric error code, then serializes it as the HTTP response body. getResponse sorts the
 * exception by its type and by the leading text of its root cause's message, which the code's own
 * notes tie to SQL Server. Unique-key violations also query the SQL Server catalog to name the
 * columns involved. The constructor captures the request's accept types, format and callback once,
 * and getODataServiceExceptionResponse writes into the instance's StringWriter, which is never
 * cleared, so an instance should serve one response.
 */
package com.sap.odataframework.core.exception;

import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.core.exception.handler.ExceptionHandler;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.RollbackException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * 
 * <p>
 * This class is a default Exception Handler.
 * </p>
 */
public class EclipseLinkODataExceptionHandler implements ExceptionHandler {

    /***
     * Logger
     */
    private static Logger log = LoggerFactory
            .getLogger(EclipseLinkODataExceptionHandler.class);
    /**
     * StringWriter
     */
    private StringWriter sw = new StringWriter();
    /***
     * ODataRequest
     */
    private ODataRequest request;
    /**
     * Media Type
     */
    private List<MediaType> acceptTypes;
    /**
     * Format
     */
    private String format;
    /**
     * CallBack
     */
    private String callback;

    /**
     * ODataService
     */
    private ODataService odataService;

    /**
     * Data Service Version
     */
    private String dataServiceVersion = "DataServiceVersion";

    /**
     * 
     * Construction
     * 
     * @param request
     */
    public EclipseLinkODataExceptionHandler(ODataRequest request) {
        this.request = request;
        this.acceptTypes = request.getHeader().getAcceptableMediaTypes();
        this.format = request.getParameters().getFormat();
        this.callback = request.getParameters().getCallback();
        this.odataService = request.getEdmDataServices().getODataService();
    }

    /**
     * get response when all exception
     */
    @Override
    public ResponseEntity getResponse(Throwable e) {
        log.error("ODataRequest:" + request.toString());
        // Only an exact RuntimeException wrapper is unwrapped; subclasses keep their own type so
        // the instanceof checks below can match them.
        if (e.getClass() == RuntimeException.class && e.getCause() != null) {
            e = e.getCause();
        }
        ODataServiceException _e = null;
        // RollbackException and EntityExistsException both extend PersistenceException, so they
        // must be tested before the general PersistenceException branch or they would land in it.
        if (e instanceof RollbackException) {
            // The root is the deepest cause, or the first ODataServiceException met on the way
            // down, so a service error thrown inside a transaction keeps its own code.
            Throwable root = getRoot(e);

            if (root instanceof ODataServiceException) {
                _e = ((ODataServiceException) root);
            } else if (root.getMessage().startsWith("The DELETE")) {
                // Code 505 is used when the rejected statement was a DELETE; the root message is
                // matched by prefix, so the order of these checks decides which code wins.
                _e = new ODataServiceException(505, root);
                log.error("(505)Persist error!", _e.getRoot());
            } else if (root.getMessage().startsWith("Violation of UNIQUE KEY")) {// sqlserver
                _e = getUniqueException(e, root);
                log.error("(304)Persist error!", _e.getRoot());
            } else if (root.getMessage().startsWith("Cannot insert the value NULL")) {// sqlserver
                _e = getNullValidateException(root);
                log.error("(" + _e.getErrorCode() + ")" + _e.getMessage(),
                        _e.getRoot());
            } else if (root.getMessage().startsWith(
                    "String or binary data would be truncated.")) {
                // Code 305 reports a value longer than its column; the message does not name the
                // column, so fixed placeholder texts are passed instead.
                _e = new ODataServiceException(305,
                        "Exceed Max Length", "Some Parameters",
                        "In the System");
                log.error("(" + _e.getErrorCode() + ")" + _e.getMessage(),
                        _e.getRoot());
            } else {
                // Any other rollback wraps the RollbackException itself, not its root, under code
                // 800.
                _e = new ODataServiceException(800, e);
                log.error("(800)Persist error!", _e.getRoot());
            }
        } else if (e instanceof ODataServiceException) {
            _e = ((ODataServiceException) e);
            log.error("(" + _e.getErrorCode() + ")" + _e.getMessage(),
                    _e.getRoot());
        } else if (e instanceof EntityExistsException) {
            EntityExistsException re = (EntityExistsException) e;
            Throwable root = getRoot(re);
            // An EntityExistsException whose root is not a DELETE failure is treated as a
            // unique-key violation.
            if (root.getMessage().startsWith("The DELETE")) {
                _e = new ODataServiceException(505, root);
                log.error("(505)Persist error!", _e.getRoot());
            } else {
                _e = getUniqueException(re, root);
                log.error("(304)Persist error!", _e.getRoot());
            }
        } else if (e instanceof PersistenceException) {
            Throwable root = getRoot(e);
            // This prefix is the unique-index form of a duplicate-key message, which
            // getUniqueException resolves through getIndexColumn.
            if (root.getMessage().startsWith("Cannot insert duplicate key")) {
                _e = getUniqueException(e, root);
            } else {
                _e = new ODataServiceException(800, e);
                log.error("(800)Persist error!", _e.getRoot());
            }
        } else if (e instanceof RuntimeException && e.getCause() != null) {
            _e = new ODataServiceException(101, e.getCause());
            log.error("(101)Service error!", _e.getRoot());
        } else if (e.getCause() != null) {
            _e = new ODataServiceException(101, e.getCause());
            log.error("(101)Service error!", _e.getRoot());
        } else {
            _e = new ODataServiceException(101, e);
            log.error("(101)Service error!", _e.getRoot());
        }
        return getODataServiceExceptionResponse(_e);
    }

    /**
     * return Response
     * 
     * @param e
     * @return
     */
    private ResponseEntity getODataServiceExceptionResponse(
            ODataServiceException e) {
        if (e == null) {
            return null;
        }
        // The writer is chosen from the Accept header types, the format parameter and the callback
        // captured in the constructor.
        FormatWriter<ODataServiceException> fw = FormatWriterFactory
                .getFormatWriter(ODataServiceException.class, acceptTypes,
                        format, callback);

        fw.write(request.getParameters().getUriInfo(), sw, e);

        ODataVersion version = ODataVersion.V2;

        if (MediaType.valueOf(fw.getContentType()).isCompatibleWith(
                MediaType.APPLICATION_JSON)) {
            version = ODataVersion.V2;
        }

        // Response.ok only seeds the builder with body and content type; the status is then
        // replaced by the exception's own HTTP status.
        return Response.ok(sw.toString(), fw.getContentType())
                .header(dataServiceVersion, version.asString)
                .status(e.getHttpStatus().intValue()).build();
    }

    /**
     * handle Not Null Validation Exception
     * 
     * @param e
     * @return
     */
    private ODataServiceException getNullValidateException(Throwable e) {// sqlserver
                                                                         // only
        int first = e.getMessage().indexOf('\'');
        // The column is read from the first single-quoted span of the message, so the message must
        // contain two single quotes.
        int second = e.getMessage().indexOf('\'', first + 1);
        // Example: for "Cannot insert the value NULL into column 'CardCode', ..." first and second
        // are the two quotes around CardCode, so column is CardCode.
        String column = e.getMessage().substring(first + 1, second);
        return new ODataServiceException(303, column
                        + " in Talbe(XXX) required!", "Column(XXX)");
    }

    /**
     * handle table-column unique validation exception
     * 
     * @param e
     * @param t
     * @return
     */
    private ODataServiceException getUniqueException(Throwable e, Throwable t) {
        List<String> columns = new ArrayList<String>();
        // The object name comes from a unique-constraint message first, else from a unique-index
        // message; if neither prefix matches it stays null.
        String objectName = getUniqueColumn(t.getMessage());
        if (objectName == null) {
            objectName = getIndexColumn(t.getMessage());
        }

        EntityManager em = null;
        try {
            // A separate EntityManager is opened for the lookup, and the finally block closes it
            // even when the query throws.
            em = JPASession.getEntityManagerFactory().createEntityManager();

            // look up the columns of the violated unique index
            Query query = em
                    .createNativeQuery("select cols.name from sys.index_columns cs, sys.indexes sis, sys.columns cols where cs.object_id=sis.object_id and cs.index_id=sis.index_id and cs.object_id=cols.object_id and cs.column_id=cols.column_id and sis.name=?1");
            // The catalog join returns one row per column of the index or constraint whose name is
            // objectName.
            List<?> list = query.setParameter(1, objectName).getResultList();
            for (Object oo : list) {
                columns.add(oo.toString());
            }
        } finally {
            if (em != null) {
                em.close();
            }
        }
        StringBuffer sb = new StringBuffer();
        for (String columnName : columns) {
            // A name containing "_id" after its first character loses its last three characters,
            // so CardCode_ID becomes CardCode; the cut takes the "_id" to be the suffix.
            if (columnName.toLowerCase().indexOf("_id") > 0) {
                columnName = columnName.substring(0, columnName.length() - 3);
            }
            // Names are joined with " And ", so columns [A, B] give "A And B".
            if (sb.length() > 0) {
                sb.append(" And ");
                sb.append(columnName);
            } else
                sb.append(columnName);
        }

        return new ODataServiceException(304,
                "Violation of UNIQUE KEY", sb.toString(), "Talbe(XXX)");
    }

    /**
     * get unique column index
     * 
     * @param message
     * @return
     */
    private String getUniqueColumn(String message) { // sqlserver only
        if (!message.startsWith("Violation"))
            return null;
        // The fixed prefix is skipped by length, up to and including the opening quote: "Violation
        // of UNIQUE KEY constraint 'UQ_X'. ..." yields UQ_X, so a message must carry this exact
        // prefix.
        String _temp = message.substring("Violation of UNIQUE KEY constraint '"
                .length());
        return _temp.substring(0, _temp.indexOf("'"));
    }

    /**
     * get index column name
     * 
     * @param message
     * @return
     */
    private String getIndexColumn(String message) {
        if (!message.startsWith("Cannot insert duplicate key"))
            return null;
        String indexSign = "with unique index '";
        // Takes the name after "with unique index '" up to the next quote.
        String _temp = message.substring(message.indexOf(indexSign)
                + indexSign.length());
        return _temp.substring(0, _temp.indexOf("'"));
    }

    /**
     * get root cause exception
     * 
     * @param cause
     * @return
     */
    private Throwable getRoot(Throwable cause) {
        Throwable root = cause;
        // Stops at the first ODataServiceException that still has a cause; one at the very end of
        // the chain is returned when the loop ends.
        while (root.getCause() != null) {
            if (root instanceof ODataServiceException) {
                return root;
            }
            root = root.getCause();
        }
        return root;
    }

}
