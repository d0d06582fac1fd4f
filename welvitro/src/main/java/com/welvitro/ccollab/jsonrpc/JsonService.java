/*
 * JSON command dispatcher. A Builder maps each public method of the registered service interfaces
 * to a CommandHandler under its full command name, and the built service looks up each command by
 * its "command" field. A request string is parsed once and given one CommandContext that holds the
 * engine and the file stream provider, and its commands run in order against that context. Every
 * failure becomes an error entry for that command only, so later commands still run and the reply
 * keeps one entry per command. The two public entry points differ only in how the reply array is
 * written.
 */
package com.welvitro.ccollab.jsonrpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.jsonrpc.impl.common.JsonError;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a batch of JSON commands. The request is a list of {"command":"Endpoint.method","args":{...}}
 * (a single command object is taken as a list of one); the reply is a list with one entry per
 * command, in order: {"result":{...}} or {"errors":[{"code":...,"message":...}]}. The commands of one
 * batch share a CommandContext, so SessionService.authenticate and setMetadata apply to the commands
 * after them.
 */
public class JsonService {
    private static final Log log = LogFactory.getLog(JsonService.class);

    /**
     * One shared mapper built by JsonUtils. It parses requests, builds every reply node and writes
     * replies, and getObjectMapper returns this same instance.
     */
    public static final ObjectMapper MAPPER = JsonUtils.createObjectMapper();

    /**
     * Maps the full command name to its handler. Only the Builder fills it, and it is not changed
     * afterwards.
     */
    private final Map<String, CommandHandler> handlers;

    private JsonService(Map<String, CommandHandler> handlers) {
        this.handlers = handlers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    public void processJsonRequest(Writer out, String jsonRequest, Service.FileStreamProvider fileStreamProvider,
            boolean debug) throws IOException {
        // The whole reply is serialised before anything is written, then flushed. A failure while
        // writing to out propagates as IOException.
        out.write(MAPPER.writeValueAsString(process(jsonRequest, fileStreamProvider, debug)));
        out.flush();
    }

    public String processJsonRequestAndPrettyPrint(String jsonRequest, Service.FileStreamProvider fileStreamProvider,
            boolean debug) throws IOException {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(process(jsonRequest, fileStreamProvider, debug));
    }

    private ArrayNode process(String jsonRequest, Service.FileStreamProvider fileStreamProvider, boolean debug) {
        JsonNode commands;
        try {
            // A null request is read as empty text. If that yields a null or missing node, the
            // overload below answers with one InvalidJson error.
            commands = MAPPER.readTree(jsonRequest == null ? "" : jsonRequest);
        } catch (JsonProcessingException e) {
            // Unparseable text gives a one-entry reply with Jackson's message without its location
            // details (getOriginalMessage), and no command runs.
            ArrayNode responses = MAPPER.createArrayNode();
            responses.add(error("InvalidJson", e.getOriginalMessage(), e, debug));
            return responses;
        }
        // The engine is fetched once per request and shared by all of its commands through the
        // context.
        return process(commands, new CommandContext(CollabReusable.getEngine(null), fileStreamProvider), debug);
    }

    ArrayNode process(JsonNode commands, CommandContext ctx, boolean debug) {
        ArrayNode responses = MAPPER.createArrayNode();
        // Both null and a missing node mean the text held no JSON value.
        if (commands == null || commands.isMissingNode()) {
            responses.add(error("InvalidJson", "The request holds no commands.", null, debug));
            return responses;
        }
        // A single object runs as a batch of one, so the reply is still an array.
        if (commands.isObject()) {
            responses.add(runCommand(commands, ctx, debug));
            return responses;
        }
        // Scalars, such as a number or a string, are neither an object nor an array and are
        // refused without running anything.
        if (!commands.isArray()) {
            responses.add(error("InvalidJson", "The request must be a list of commands.", null, debug));
            return responses;
        }
        // Commands run strictly in order. An element that is not an object has no "command" field
        // and ends as CommandNotFound.
        for (JsonNode command : commands) {
            responses.add(runCommand(command, ctx, debug));
        }
        return responses;
    }

    private ObjectNode runCommand(JsonNode command, CommandContext ctx, boolean debug) {
        // path never returns null, and asText("") turns a missing field into "", so a command
        // without a name is answered with "There is no command ''.".
        String name = command.path("command").asText("");
        CommandHandler handler = handlers.get(name);
        if (handler == null) {
            return error("CommandNotFound", "There is no command '" + name + "'.", null, debug);
        }
        try {
            return handler.runCommand(command, ctx);
        } catch (JsonError e) {
            // JsonError carries its own code, which is passed through unchanged.
            return error(e.getCode(), e.getMessage(), e, debug);
        } catch (ServiceException e) {
            // A refusal of the 7001 operations, answered as the services answer theirs (returnError).
            return error("RequestError", e.getMessage(), e, debug);
        } catch (IllegalArgumentException e) {
            // Arguments that do not fit the request type fail in the conversion with this exception.
            return error("IllegalArgumentException", e.getMessage(), e, debug);
        } catch (Throwable t) {
            // Only failures that no earlier catch handles are logged. The reply carries
            // Throwable.toString(), which is the class name and the message.
            log.error("JSON command " + name + " failed", t);
            return error("InternalError", t.toString(), t, debug);
        }
    }

    /**
     * In debug mode the error also carries the stack trace of its cause.
     */
    private static ObjectNode error(String code, String message, Throwable cause, boolean debug) {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("code", code);
        error.put("message", message);
        if (debug && cause != null) {
            StringWriter trace = new StringWriter();
            cause.printStackTrace(new PrintWriter(trace));
            error.put("stackTrace", trace.toString());
        }
        ObjectNode response = MAPPER.createObjectNode();
        response.putArray("errors").add(error);
        return response;
    }

    /**
     * Each method of a service interface becomes the command "endpointName.methodName".
     */
    public static class Builder {
        /**
         * LinkedHashMap keeps registration order, and build carries that order over.
         */
        private final Map<String, CommandHandler> handlers = new LinkedHashMap<>();

        public <T> Builder addService(String endpointName, Class<T> serviceInterface, Class<? extends T> implementation) {
            // getMethods lists every public method of the interface, inherited ones included, so
            // methods of super-interfaces become commands too.
            for (Method method : serviceInterface.getMethods()) {
                CommandHandler handler = new CommandHandler(endpointName, method, implementation);
                // A second method with the same full name fails here, at registration, instead of
                // silently replacing the first.
                if (handlers.put(handler.getFullName(), handler) != null) {
                    throw new IllegalArgumentException("Command " + handler.getFullName() + " is defined twice.");
                }
            }
            return this;
        }

        public JsonService build() {
            // The map is copied, so services added to the builder later do not change a service
            // that is already built.
            return new JsonService(new LinkedHashMap<>(handlers));
        }
    }
}
