/*
 * Parses a multipart $batch POST body into a list of ODataRequest objects and passes them to a
 * BatchProducer. handleRequest first checks the boundary and then reads the body line by line.
 * Each "Content-Type: application/http" line hands the same reader to parseBodyPart, which
 * consumes that part's request line, headers and optional body and returns one request. Parts are
 * appended in order, and a later part's "$n" URI is resolved against the parts already in the
 * list, so parsing must stay sequential.
 */
package com.sap.odataframework.web.resource.support;

import com.sap.odataframework.core.producer.support.batch.BatchProducer;
import com.sap.odataframework.spring.ServletUriComponentsBuilder;
import com.sap.odataframework.spring.UriComponentsBuilder;
import com.sap.odataframework.web.http.ResourceBuilder;
import com.sap.odataframework.web.http.UriInfo;
import com.sap.odataframework.web.http.UriInfoImpl;
import com.sap.odataframework.web.resource.AbstractRequestResource;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/*******************************************************************************
 * Handles odata $batch requests.
 * 
 */

@Controller
@RequestMapping(value = "/$batch")
public class ODateBatchResource extends AbstractRequestResource implements BatchOperator
{
  private Logger log = LoggerFactory.getLogger(ODateBatchResource.class);

  /**
   * The class-level mapping adds /$batch, so only POST requests to that path land here.
   */
  @RequestMapping(method = {
      RequestMethod.POST })
  @ResponseBody
  public ResponseEntity handleRequest(@RequestHeader HttpHeaders headers,
                                      HttpServletRequest request,
                                      HttpServletResponse pResponse,
                                      @RequestBody(required = false) String batchBody)
      throws IOException
  {
    ResourceBuilder builder = new ResourceBuilder();
    builder.buildRequest(request, headers);


    // Must carry a boundary parameter, or validateIntegrality throws.
    MediaType mediaType = builder.getHttpHeaders().getContentType();
    List<ODataRequest> parts = new LinkedList<ODataRequest>();
    String currentLine = "";
    
    // A null or empty body skips parsing entirely, and doBatch then receives an empty list.
    if(StringUtils.isNotEmpty(batchBody)) {
    	//check batch content validity
        validateIntegrality(batchBody, mediaType);
        InputStream is = new ByteArrayInputStream(batchBody.getBytes());
        BufferedReader read = new BufferedReader(new InputStreamReader(is));
            while ((currentLine = read.readLine()) != null)
            {
                // The header name is matched case-insensitively; Content-Type lines of other
                // kinds, such as a changeset's multipart type, are passed over.
                if (currentLine.toLowerCase().startsWith(CONTENT_TYPE.toLowerCase() + ":"))
                {
                    // For "Content-Type: application/http", the 13 characters of "Content-Type:"
                    // are cut off and the rest is trimmed to "application/http".
                    String ctype = currentLine.substring(CONTENT_TYPE.length() + 1).trim();
                    if (ctype.toLowerCase().startsWith("application/http"))
                    {
                        ODataRequest odataRequest = parseBodyPart(read, builder, parts);
                        // Added before the next part is parsed, so the list size sets the next
                        // default batch index and resetUri can find this part by reference.
                        parts.add(odataRequest);
                    }
                } 
            }
          read.close();
    }
    
    return doBatch(parts);
  }

  /**
   * Hands the parsed parts of the batch request to the batch producer.
   * 
   * @param bodyParts The parsed parts of the batch request.
   * @return The batch response.
   */
  private ResponseEntity doBatch(List<ODataRequest> bodyParts)
  {
    log.debug("<processBatch> bodyParts.size:{}", new Object[] { bodyParts.size() });
    // A new producer is built for each batch from the inherited factory field.
    BatchProducer producer = new BatchProducer(factory);
    return producer.doBatch(bodyParts);

  }

  /**
   * Parse the next part of the batch body into an @{link ODataRequest}.
   * 
   * @param read The reader positioned inside the batch body.
   * @param builder The request builder.
   * @param parts The parts parsed so far.
   * @return The parsed request.
   * @throws IOException 
   */
  private ODataRequest parseBodyPart(BufferedReader read, ResourceBuilder builder,
      List<ODataRequest> parts)
    throws IOException
  {

    // Stays null until a request line is found, which decides whether the next lines are still
    // scanned for the request line or read as headers and body.
    HttpMethod _method = null;
    HttpHeaders httpHeaders = builder.getHttpHeaders();
    UriInfo uriInfo = null;
    String resourceName = null;
    String operationParens = null;
    String payload = null;
    String batchIndex = null;
    String refIndex = null;

    //read line
    String line = "";    
    // Blank lines are skipped, so the empty line between a part's headers and its body does not
    // end the part.
    while ((line = read.readLine()) != null){
        if(StringUtils.isEmpty(line)){
            continue;
        }
        //next part
        if (line.startsWith(STRIKETHROUGH))
        {            
           // A boundary line reached before any JSON or XML body ends the part with a null
           // payload, as for a GET.
           ODataRequest request =  receiveRequest(_method, httpHeaders, uriInfo, resourceName, operationParens, payload);
           if (batchIndex == null)
            {
                // Without a Content-ID, the index is the part's position counting from 1; with two
                // parts already parsed it becomes "3".
                batchIndex = new Integer(parts.size() + 1).toString();
            }
            request.setBatchIndex(batchIndex);
            request.setRefIndex(refIndex);
            return request;
        }

        if (_method == null) // First line is command and optional header AND URI.
        {
            String uri = "";
            for(HttpMethod method:HttpMethod.values()){
                if(line.startsWith(method.name())){
                    _method = method;
                    uri = StringUtils.substringAfter(line, method.name()).trim();
                    // For "GET Customers?$top=2 HTTP/1.1" this yields "Customers?$top=2"; a line
                    // with no space after the URI keeps the whole remainder, because
                    // substringBeforeLast returns its input when the separator is missing.
                    uri = StringUtils.substringBeforeLast(uri, SPACES).trim(); 
                    
                    // Expects the form "$<id>/rest". For "$1/Lines", refIndex becomes "1". A "$"
                    // URI without "/" takes everything after "$" as refIndex.
                    if (uri.startsWith("$")){ // Reference to an earlier part by its Content-ID
                        int index = uri.indexOf('/');
                        refIndex = index < 0 ? uri.substring(1) : uri.substring(1, index);
                        // The URI is only rewritten when an earlier part has this batch index;
                        // otherwise it stays as "$1/..." unchanged.
                        uri = resetUri(parts, refIndex, uri,builder.getUriInfo());
                    }

                    // So now lets create a proper resource path
                    resourceName = builder.getResourceName(uri);
                    operationParens = builder.getOperationParens(uri);
                    
                    // an existing content type is replaced by json
                    if(httpHeaders.containsKey(CONTENT_TYPE.toLowerCase())){
                        // If a content type is already present under the lower-case key, it is
                        // overwritten with application/json before this part's own headers are
                        // read.
                        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
                    }
                    UriComponentsBuilder uribuilder = null;
                    
                    // A URI starting with the servlet base path gets the base URI's scheme, host
                    // and port prepended; any other URI is passed to fromHttpUrl as given.
                    if(StringUtils.startsWith(uri, builder.getUriInfo().getBasePath())){
                        uri = builder.getUriInfo().getBaseUri().getScheme()+"://"+builder.getUriInfo().getBaseUri().getHost()+":"+builder.getUriInfo().getBaseUri().getPort()+uri;
                        uribuilder = ServletUriComponentsBuilder.fromHttpUrl(uri);
                    }else{
                        uribuilder = ServletUriComponentsBuilder.fromHttpUrl(uri);
                    }
                    uriInfo = createUriInfo(uribuilder, builder.getUriInfo());
                    break;                    
                }
            }
            // Reached both after the request line is parsed and when a line matches no method
            // name, in which case that line is ignored.
            continue;
        }

        //the rest part is handler body and batchIndex
        if(line.trim().startsWith("<") || line.trim().startsWith("{")){
            //get the body
            payload = getBody(payload, read, line);
            
            //receive request
            ODataRequest request = receiveRequest(_method, httpHeaders, uriInfo, resourceName, operationParens, payload);
            if(batchIndex == null){
                batchIndex = new Integer(parts.size() + 1).toString();
            }
            request.setBatchIndex(batchIndex);
            request.setRefIndex(refIndex);
            return request;
        }
        
        // Header lines are split at the first colon, so "Accept: application/json" gives the key
        // "Accept" and the value "application/json".
        if(StringUtils.contains(line, ":")){
            Integer idx = line.indexOf(':');
            String key = line.substring(0,idx);
            String value = line.substring(idx+1).trim();
            
            if(key.equalsIgnoreCase("Accept")){
                // A comma-separated Accept list becomes one MediaType per entry; an empty value
                // leaves the existing Accept header untouched.
                String[] mediaTypes = StringUtils.split(value,",");
                if(mediaTypes.length == 0){
                    continue;
                }
                List<MediaType> acceptableMediaTypes  = new LinkedList<MediaType>();
                for(String mediaType:mediaTypes){
                    acceptableMediaTypes.add(MediaType.valueOf(mediaType));
                }
                httpHeaders.remove("Accept".toLowerCase());               
                httpHeaders.setAccept(acceptableMediaTypes);
                continue;
            }
            
            if(key.equalsIgnoreCase(CONTENT_TYPE)){
                key = key.toLowerCase();
                httpHeaders.remove(CONTENT_TYPE.toLowerCase());
                 httpHeaders.setContentType(MediaType.valueOf(value));
                continue;
            }
            
            if(key.equalsIgnoreCase(CONTENT_ID)){
                // A Content-ID overrides the positional index, so later "$id" URIs can refer to
                // this part; it is also stored as a plain header below.
                batchIndex = value;
            }
            // Any other header replaces an earlier value of the same key instead of adding to it.
            httpHeaders.remove(key);
            httpHeaders.set(key, value);
        }
    }
    // Reached only when the reader runs out before a boundary line or a body ends the part.
    throw new BusinessException("Cann't parse block");
  }
  
  /**
   * Collects the body from its first line until an empty line, end of input or a boundary line,
   * and that boundary line is consumed too. Lines are joined without separators, so "{" followed
   * by "\"a\":1}" becomes "{\"a\":1}".
   */
  private String getBody(String payload,BufferedReader br,String line) throws IOException{
      StringBuffer sb = new StringBuffer();
      sb.append(line);
      String newLine = "";
      while(StringUtils.isNotEmpty(newLine = br.readLine())){
          if(newLine.startsWith(STRIKETHROUGH))
              break;
          sb.append(newLine);
      }
      
      return sb.toString().trim();
  }

  private UriInfo createUriInfo(UriComponentsBuilder builder, UriInfo uriinfo)
  {
    return new UriInfoImpl(builder, uriinfo.getContextPath(), uriinfo.getServletPath());
  }

  /**
   * Replaces "$" plus refIndex with the entity set name of the first part whose batch index equals
   * refIndex, then prefixes the base URI; "$1/Lines" with part 1 on Orders gives baseUri +
   * "Orders/Lines".
   */
  private String resetUri(List<ODataRequest> parts, String refIndex, String uri,UriInfo uriinfo)
  {
    String baseUri = uriinfo.getBaseUri().toString();
  
    for (ODataRequest req : parts)
    {
      if (req.getBatchIndex().equals(refIndex))
      {
        uri = baseUri+ StringUtils.replace(uri, "$" + refIndex, req.getResource().getEntitySetName());
        break;
      }
    }
    return uri;
  }
  
  /**
   * Requires a boundary parameter in the Content-Type. The check passes when the body either
   * starts with "--" plus the boundary or ends with "--" plus the boundary plus "--", and each
   * failure throws BusinessException.
   */
  private String validateIntegrality(String batchBody, MediaType mediaType)
  {
    //check legality
    Map<String, String> media = mediaType.getParameters();
    if (!media.containsKey(BOUNDARY))
    {
      throw new BusinessException("Batch format not exactness.");
    }
    String boundary= media.get(BOUNDARY);
    //check integrity:the content should begin or end with --boundary
    if (!batchBody.startsWith(STRIKETHROUGH + boundary) && !batchBody.endsWith(STRIKETHROUGH + boundary + STRIKETHROUGH)) {
      throw new BusinessException("Batch content incomplete.Boundary not matching rules.");
    }
    
    return boundary;
  }

}
