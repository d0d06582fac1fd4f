/*
 * Serves the JSON command API over HTTP. A POST carries the JSON request as the json parameter,
 * inside a multipart form with uploaded files, or as the raw body, and the subclass's JsonService
 * writes the JSON response straight to the output. A GET, or a POST with the testing parameter,
 * forwards instead to a tester page. That page shows either the result of running the supplied
 * json or, when none is given, a pretty-printed sample batch of commands. makeServiceBuilder
 * registers endpoint names with their interfaces and implementations, and subclasses choose in
 * getService which service handles requests.
 */
package com.welvitro.ccollab.jsonrpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.jsonrpc.impl.ExamplesImpl;
import com.welvitro.ccollab.jsonrpc.impl.InitializationServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.ServerInfoServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.SessionServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.UserServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminChecklistServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminCustomFieldServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminRemoteSystemServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminReviewProcessOptionsServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminRoleTemplateServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminTemplateServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.GroupServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.ScmServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.SystemAdminServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.admin.TriggerServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.jsonrpc.impl.review.DiffViewerServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.review.ElectronicSignatureServiceImpl;
import com.welvitro.ccollab.jsonrpc.impl.review.ReviewServiceImpl;
import com.welvitro.collaborator.json.services.Examples;
import com.welvitro.collaborator.json.services.InitializationService;
import com.welvitro.collaborator.json.services.ServerInfoService;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.services.admin.AdminChecklistService;
import com.welvitro.collaborator.json.services.admin.AdminCustomFieldService;
import com.welvitro.collaborator.json.services.admin.AdminRemoteSystemService;
import com.welvitro.collaborator.json.services.admin.AdminReviewProcessOptionsService;
import com.welvitro.collaborator.json.services.admin.AdminRoleTemplateService;
import com.welvitro.collaborator.json.services.admin.AdminTemplateService;
import com.welvitro.collaborator.json.services.admin.GroupService;
import com.welvitro.collaborator.json.services.admin.ScmService;
import com.welvitro.collaborator.json.services.admin.SystemAdminService;
import com.welvitro.collaborator.json.services.admin.TriggerService;
import com.welvitro.collaborator.json.services.review.DiffViewerService;
import com.welvitro.collaborator.json.services.review.ElectronicSignatureService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.upload.MultipartRequestWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseJsonServlet extends HttpServlet {
    /**
     * Applied to both request and response, so parameters, request bodies and replies all use
     * UTF-8.
     */
    private static final String ENCODING = "utf-8";
    private static final String JSON_TESTER = "/jsp/views/json_tester.gsp";

    /**
     * Used both as the request parameter name and as the request attribute name that the tester
     * page reads.
     */
    public static final String PARAM_JSON = "json";
    public static final String PARAM_DEBUG = "debug";
    public static final String PARAM_TESTING = "testing";

    /**
     * Builds a new service from the default registry on each call. Callers that need extra
     * endpoints can start from makeServiceBuilder and add to it before build.
     */
    public static JsonService makeService() {
        return makeServiceBuilder().build();
    }

    /**
     * doGet, getSampleJson and doPost each call this separately, so a GET that shows samples calls
     * it twice.
     */
    public abstract JsonService getService();

    public static JsonService.Builder makeServiceBuilder() {
        // The first argument of each addService is the endpoint name that prefixes command
        // strings, as in the "SessionService.setMetadata" command built by getSampleJson. The
        // second is the service interface, and the third is its implementation class.
        return JsonService.builder()
                .addService("Examples", Examples.class, ExamplesImpl.class)
                .addService("ReviewService", ReviewService.class, ReviewServiceImpl.class)
                .addService("ServerInfoService", ServerInfoService.class, ServerInfoServiceImpl.class)
                .addService("SessionService", SessionService.class, SessionServiceImpl.class)
                .addService("GroupService", GroupService.class, GroupServiceImpl.class)
                .addService("UserService", UserService.class, UserServiceImpl.class)
                .addService("ScmService", ScmService.class, ScmServiceImpl.class)
                .addService("SystemAdminService", SystemAdminService.class, SystemAdminServiceImpl.class)
                .addService("TriggerService", TriggerService.class, TriggerServiceImpl.class)
                .addService("ElectronicSignatureService", ElectronicSignatureService.class,
                        ElectronicSignatureServiceImpl.class)
                .addService("DiffViewerService", DiffViewerService.class,
                        DiffViewerServiceImpl.class)
                .addService("InitializationService", InitializationService.class,
                        InitializationServiceImpl.class)
                .addService("AdminCustomFieldService", AdminCustomFieldService.class,
                        AdminCustomFieldServiceImpl.class)
                .addService("AdminChecklistService", AdminChecklistService.class,
                        AdminChecklistServiceImpl.class)
                .addService("AdminTemplateService", AdminTemplateService.class,
                        AdminTemplateServiceImpl.class)
                .addService("AdminRemoteSystemService", AdminRemoteSystemService.class,
                        AdminRemoteSystemServiceImpl.class)
                .addService("AdminRoleTemplateService", AdminRoleTemplateService.class,
                        AdminRoleTemplateServiceImpl.class)
                .addService("AdminReviewProcessOptionsService", AdminReviewProcessOptionsService.class,
                        AdminReviewProcessOptionsServiceImpl.class);
    }

    @SuppressWarnings("UnusedDeclaration")
    private static final Log LOG = LogFactory.getLog(BaseJsonServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Must run before any getParameter call, because the servlet container decodes parameters
        // with the character encoding in effect when they are first read.
        setEncoding(req, resp);

        JsonService service = getService();
        // Used only to format the sample batch. A supplied request is pretty-printed by the
        // service itself.
        ObjectWriter prettyPrinter = service.getObjectMapper().writerWithDefaultPrettyPrinter();

        String json = req.getParameter(PARAM_JSON);
        // Boolean.valueOf gives true only for the text "true", ignoring case, so a missing or
        // other value means no debug.
        Boolean isDebug = Boolean.valueOf(req.getParameter(PARAM_DEBUG));
        // A missing json parameter, as opposed to an empty one, switches the page to sample mode
        // instead of running a request.
        boolean sampleJson = json == null;
        String jsonResponse;
        if (sampleJson) {
            ArrayNode sample = getSampleJson(req, resp);
            json = prettyPrinter.writeValueAsString(sample);
            // In sample mode nothing has run, so the page gets an empty response to show.
            jsonResponse = "";
        } else {
            jsonResponse = service.processJsonRequestAndPrettyPrint(json, null, isDebug);
        }

        req.setAttribute(PARAM_JSON, json);
        // isDebug is a Boolean object here, so the attribute is the text "true" or "false".
        req.setAttribute(PARAM_DEBUG, isDebug.toString());
        req.setAttribute("json_response", jsonResponse);
        // Tells the page whether the json attribute holds the generated sample or the user's own
        // request.
        req.setAttribute("sampleJson", sampleJson);

        // The page renders the reply, so nothing is written to resp directly on this path.
        req.getRequestDispatcher(JSON_TESTER).forward(req, resp);
    }

    private void setEncoding(HttpServletRequest req, HttpServletResponse resp) throws UnsupportedEncodingException {
        req.setCharacterEncoding(ENCODING);
        resp.setCharacterEncoding(ENCODING);
    }

    /**
     * Returns a JSON array of commands in this order: set client metadata, get the server version,
     * five echoes, a date echo and a login check. The metadata command comes first so that the
     * rest of the batch follows it.
     */
    private ArrayNode getSampleJson(HttpServletRequest req, HttpServletResponse resp) {
        JsonService service = getService();
        ObjectMapper MAPPER = service.getObjectMapper();
        ArrayNode commands = MAPPER.createArrayNode();

        // SessionService.setMetadata(clientName, expectedServerVersion)
        ObjectNode command = MAPPER.createObjectNode();
        command.put("command", "SessionService.setMetadata");

        ObjectNode args = MAPPER.createObjectNode();
        // args is attached before it is filled. The command holds the same node, so the fields put
        // into args afterwards still appear in the output.
        command.put("args", args);
        args.put("clientName", "HTML JSON API Tester");
        // Sends the running product's version number as the client's expected server version, so
        // the sample never mismatches this server.
        args.put("expectedServerVersion", Product.current.getProductVersionNumber());
        commands.add(command);

        // ServerInfoService.getVersion()
        ObjectNode versionCommand = MAPPER.createObjectNode();
        // Commands without parameters leave out args. CommandHandler accepts that, and it rejects
        // only a non-empty args for such methods.
        versionCommand.put("command", "ServerInfoService.getVersion");
        commands.add(versionCommand);

        // Examples.echo(echo)
        String[] messages = new String[]{
                "All of this text will get echoed back to you by the server.",
                "It's useful for testing that you've got character encoding working properly.",
                "मैं काँच खा सकता हूँ और मुझे उससे कोई चोट नहीं पहुंचती.",
                "私はガラスを食べられます。それは私を傷つけません。",
                "我能吞下玻璃而不傷身體。"};
        // The non-ASCII messages come back intact only if UTF-8 holds on both request and
        // response, which is what these echoes exercise.
        for (String msg : messages)
            commands.add(makeSampleEchoRequest(MAPPER, msg));

        // Examples.dateEcho(echo)
        ObjectNode dateEchoCommand = MAPPER.createObjectNode();
        dateEchoCommand.put("command", "Examples.dateEcho");
        ObjectNode dateEchoArgs = MAPPER.createObjectNode();
        // The echo value is an ISO 8601 timestamp with a UTC offset.
        dateEchoArgs.put("echo", "2014-12-01T10:01:13-06:00");
        dateEchoCommand.put("args", dateEchoArgs);
        commands.add(dateEchoCommand);

        // Examples.checkLoggedIn()
        ObjectNode checkLoggedInCommand = MAPPER.createObjectNode();
        checkLoggedInCommand.put("command", "Examples.checkLoggedIn");
        commands.add(checkLoggedInCommand);

        return commands;
    }

    /**
     * Produces {"command":"Examples.echo","args":{"echo":msg}}.
     */
    private static JsonNode makeSampleEchoRequest(ObjectMapper mapper, String msg) {
        ObjectNode command = mapper.createObjectNode();
        command.put("command", "Examples.echo");
        ObjectNode args = mapper.createObjectNode();
        command.put("args", args);
        args.put("echo", msg);
        return command;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setEncoding(req, resp);

        // Stays null for requests that are not multipart, so services see no uploaded files.
        Service.FileStreamProvider fileStreamProvider = null;

        boolean isMultipart = ServletFileUpload.isMultipartContent(req);
        if (isMultipart) {
            // req is replaced so that the getParameter and getReader calls below go through the
            // wrapper.
            MultipartRequestWrapper multiPartRequest = new MultipartRequestWrapper(req);
            req = multiPartRequest;
            // Declared final so the anonymous provider below can capture it. Lookups are by the
            // name each file item is stored under.
            final Map<String, FileItem> files = multiPartRequest.getFilesMap();

            fileStreamProvider = new Service.FileStreamProvider() {
                @Override
                public InputStream getStream(String fileName) throws IOException {
                    FileItem fileItem = files.get(fileName);
                    // An unknown file name gives null rather than an exception, so the calling
                    // service must handle a missing upload.
                    return fileItem == null ? null : fileItem.getInputStream();
                }
            };
        }

        // Any value, even an empty one, sends the request to the tester page through doGet, with
        // the wrapped request when the form is multipart.
        String testing = req.getParameter(PARAM_TESTING);
        if (testing != null) {
            doGet(req, resp);
            return;
        }

        String jsonRequest = req.getParameter(PARAM_JSON);
        // The raw body is read only when the json parameter is blank and the form is not
        // multipart. readLine drops line endings, which valid JSON treats as whitespace between
        // tokens, so joining the lines directly keeps the request's meaning.
        if (StringUtils.isBlank(jsonRequest) && !isMultipart) {
            StringBuilder body = new StringBuilder();
            BufferedReader reader = req.getReader();
            String line = null;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            jsonRequest = body.toString();
        }

        boolean isDebug = Boolean.valueOf(req.getParameter(PARAM_DEBUG));

        // The system property lists the allowed origins. If it is unset or blank, no
        // Access-Control-Allow-Origin header is sent.
        String corsOriginString = System.getProperty("com.welvitro.ccollab.jsonapi.accesscontrolalloworigin", "");
        if (StringUtils.isNotBlank(corsOriginString)) {
            String allowedOrigin = corsOriginString;
            // A single value is sent as it stands. For a comma-separated list, the request's
            // Origin header is echoed when it appears in the list: with the property "A, B" and an
            // Origin of B, the header is B.
            if (corsOriginString.contains(",")) {
                Set<String> allowedOrigins = Sets.newHashSet(
                        Splitter.on(',').trimResults().omitEmptyStrings().split(corsOriginString));
                String requestedOrigin = req.getHeader("Origin");

                if (allowedOrigins.contains(requestedOrigin)) {
                    allowedOrigin = requestedOrigin;
                }
            }

            resp.addHeader("Access-Control-Allow-Origin", allowedOrigin);
        }

        // Content type and encoding must be set before getWriter, which fixes the writer's
        // character set.
        resp.setContentType("application/json");
        PrintWriter out = resp.getWriter();
        JsonService service = getService();
        // The service writes the whole JSON reply to out. fileStreamProvider is non-null only for
        // multipart requests.
        service.processJsonRequest(out, jsonRequest, fileStreamProvider, isDebug);
    }

}
