/*
 * Answers an OData batch request with one multipart/mixed response. doBatch hands the body parts
 * to processing, where BatchCommandContextResolver parses them into a single BatchContext and a
 * MultiCommandChain executes it. buildResponse then walks the parts in request order and finds
 * each part's own context by batch index. Each part is rendered as an embedded HTTP response,
 * either from the failure recorded on its context or from the writeResponse of the producer the
 * factory gives for its command type. Several parts are wrapped in one changeset inside the batch.
 * The single-request entry point is not supported.
 */
package com.sap.odataframework.core.producer.support.batch;

import com.sap.businessone.odata4j.core.Guid;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.CommandContextResolver;
import com.sap.odataframework.core.command.context.resolver.BatchCommandContextResolver;
import com.sap.odataframework.core.command.context.support.BatchContext;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.MultiCommandChain;
import com.sap.odataframework.core.exception.ExceptionResponseFactory;
import com.sap.odataframework.core.producer.ODataProducer;
import com.sap.odataframework.core.producer.factory.ProducerFactory;
import com.sap.odataframework.core.producer.support.AbstractProducer;
import com.sap.odataframework.web.http.Response;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.odataframework.web.resource.support.BatchOperator;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class BatchProducer implements ODataProducer, BatchOperator {

    private Logger log = LoggerFactory.getLogger(BatchProducer.class);
    private final CommandContextResolver resolver;

    /**
     * The same factory feeds the resolver and is used again in appendContext to pick the producer
     * that renders each part.
     */
    private ProducerFactory factory;

    public BatchProducer(ProducerFactory factory) {
        this.resolver = new BatchCommandContextResolver(factory);
        this.factory = factory;
    }

    public ResponseEntity doBatch(List<ODataRequest> bodyParts) {
        return this.processing(bodyParts);
    }

    public ResponseEntity processing(List<ODataRequest> bodyParts) {
        Command commandChain = new MultiCommandChain();
        CommandContext context = null;
        try {
            // If parsing or execution throws, the error is logged and rethrown, so buildResponse
            // only ever sees a parsed and executed context; failures of single parts are read from
            // their contexts instead.
            context = this.resolver.parser(bodyParts);
            commandChain.execute(context);
        } catch (Throwable e) {
            log.error("parser Batch Request exception :", e.getLocalizedMessage());
            throw e;
        }
        return buildResponse(context);
    }

    private ResponseEntity buildResponse(CommandContext _context) {

        // The cast relies on the resolver built in the constructor producing a BatchContext.
        BatchContext context = (BatchContext)_context;
        List<ODataRequest> bodyParts = context.getBatchRequestList();
        Map<String, CommandContext> contextMap = context.getCommandContextMap();

        // Each response gets fresh random boundaries; the batch boundary is repeated in the
        // Content-Type so the client can split the parts.
        String batchBoundary = "batchresponse_" + Guid.randomGuid().toString();
        String changesetBoundary = "changesetresponse_" + Guid.randomGuid().toString();
        StringBuilder batchResponse = new StringBuilder("--").append(batchBoundary).append("\r\n");

        appendContext(batchResponse, bodyParts, contextMap, batchBoundary, changesetBoundary);

        batchResponse.append("--").append(batchBoundary).append("--");
        // The outer status is always 202 Accepted; the real outcome of each part is the status
        // line inside its section.
        return Response.status(HttpStatus.ACCEPTED).type("multipart/mixed;boundary=" + batchBoundary)
                .header("DataServiceVersion", ODATA_VERSION_V1.asString).entity(batchResponse.toString()).build();
    }

    private void appendContext(StringBuilder batchResponse, List<ODataRequest> bodyParts,
                               Map<String, CommandContext> contextMap, String batchBoundary, String changesetBoundary) {

        // loop counts from 1, so appendSeparator can tell the first part, which opens the
        // changeset, from the others.
        int loop = 0;
        StringBuilder contextBuilder = new StringBuilder();
        for (ODataRequest request : bodyParts) {
            loop++;
            CommandType commandType = request.getOperation().getCommandType();
            // The cast means the factory must return an AbstractProducer for every command type
            // that can appear in a batch, since writeResponse is reached through it.
            AbstractProducer producer = (AbstractProducer)factory.getProducer(commandType);

            String index = request.getBatchIndex();
            // The map must hold an entry for every part's batch index.
            CommandContext currentContext = contextMap.get(index);
            HttpMethod method = request.getMethod();
            ResponseEntity response = null;

            if (currentContext.getThrowable() != null) {
                log.error("builder exception for batch response");
                Exception e = (Exception)currentContext.getThrowable();

                // ExceptionResponseFactory turns the recorded failure into the part's error
                // response.
                response = ExceptionResponseFactory.getResponseEntity(request, e);
            } else {
                response = producer.writeResponse(request, currentContext.getResponse());
            }
            StringBuilder subResponse = new StringBuilder();
            appendSeparator(method, subResponse, changesetBoundary, bodyParts.size(), loop);

            appendSubBody(method, request, subResponse, response);
            contextBuilder.append(subResponse);

            // stop at the first failed part
            if (currentContext.getThrowable() != null) {
                // Parts after the failed one get no section at all.
                break;
            }
        }

        // The changeset is opened on the first part only when there are several, so its closing
        // boundary is written on the same condition, even after an early break.
        if (bodyParts.size() > 1) {
            appendSeparatorEnd(contextBuilder, changesetBoundary);
        }
        batchResponse.append(contextBuilder);

    }

    private void appendSeparatorEnd(StringBuilder builder, String changesetBoundary) {
        builder.append("--").append(changesetBoundary).append("--");
        builder.append("\r\n");
    }

    /**
     * With three parts, part 1 gets "Content-Type:multipart/mixed;boundary=<changeset>", a blank
     * line, "--<changeset>" and the part header, and parts 2 and 3 get "--<changeset>" and the
     * part header. A single part gets only the part header, with no changeset.
     */
    private void appendSeparator(HttpMethod method, StringBuilder builder, String changesetBoundary, int batchSize, int loop) {
        if (batchSize > 1) {
            if (loop == 1) {
                builder.append(HttpHeaders.CONTENT_TYPE).append(":").append("multipart/mixed").append(";")
                        .append("boundary").append("=").append(changesetBoundary);
                builder.append("\r\n");
                builder.append("\r\n");
                appendLoopSeparator(builder, changesetBoundary);
                appendSubHeader(builder);
            } else {
                appendLoopSeparator(builder, changesetBoundary);
                appendSubHeader(builder);
            }
        } else {
            appendSubHeader(builder);
        }
    }

    private void appendLoopSeparator(StringBuilder builder, String changesetBoundary) {
        builder.append("--").append(changesetBoundary);
        builder.append("\r\n");
    }

    /**
     * Each part is declared as an application/http message with binary transfer encoding, and the
     * blank line ends the part headers.
     */
    private void appendSubHeader(StringBuilder builder) {
        builder.append(HttpHeaders.CONTENT_TYPE).append(":").append("application/http");
        builder.append("\r\n").append("Content-Transfer-Encoding: binary\r\n");
        builder.append("\r\n");
    }

    private void appendSubBody(HttpMethod method, ODataRequest request, StringBuilder batchResponse, ResponseEntity response) {
        String resp = getEachResponse(request, response);
        batchResponse.append(resp);
    }


    /**
     * The part is rendered as a raw HTTP response: a status line such as "HTTP/1.1 201 Created",
     * an optional Content-ID, the headers of the response built for the part, a blank line, then
     * the body.
     */
    private String getEachResponse(ODataRequest request, ResponseEntity response) {
        StringBuilder body = new StringBuilder("HTTP/1.1").append(" ");
        HttpStatus status = response.getStatusCode();
        body.append(status.value());
        body.append(" ");
        body.append(status.getReasonPhrase());
        body.append("\r\n");

        // Content-ID is written only when the request carried one, and its value is the part's
        // batch index rather than the header text.
        if (StringUtils.isNotEmpty(request.getHeader().getContentId())) {
            body.append("Content-ID");
            body.append(": ");
            body.append(request.getBatchIndex());
            body.append("\r\n");
        }

        HttpHeaders headers = response.getHeaders();
        for (String key : headers.keySet()) {
            body.append(key).append(": ");

            Object o = headers.get(key);
            // Values are comma-joined, so the values ["a", "b"] become "a, b".
            String separator = "";
            for (Object value : (List<Object>)o) {
                body.append(separator).append(value);
                separator = ", ";
            }
            body.append("\r\n");
        }
        body.append("\r\n");

        // Responses without a body, such as no content, end right after the blank line that closes
        // the headers.
        if (response.getBody() != null) {
            body.append(response.getBody());
            body.append("\r\n");
        }

        return body.toString();
    }

    @Override
    public ResponseEntity processing(ODataRequest req) {
        // Batches enter only through doBatch or processing with a list, so this single-request
        // form always throws.
        throw new SystemException("P132S364");
    }

}
