/*
 * Checks the Jackson mapper from JsonUtils.createObjectMapper on the API's request and response
 * types. JSON text is read into trees, converted onto request types, and response objects are
 * written back. The tests cover inherited properties, bad values raising IllegalArgumentException,
 * absent values left null, offset dates, interface types resolved to implementations, and the
 * objects JsonUtils.create returns. One test walks every public method of the listed service
 * interfaces by reflection, checking its parameters and return type against the mapper. Another
 * checks which commands carry NoAuthRequired.
 */
package com.welvitro.collaborator.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.HasId;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigString;
import com.welvitro.collaborator.json.interfaces.customfield.AdminCustomFieldConfigStringCommon;
import com.welvitro.collaborator.json.interfaces.examples.request.DateEchoRequest;
import com.welvitro.collaborator.json.interfaces.examples.response.LoggedInResponse;
import com.welvitro.collaborator.json.interfaces.group.response.GroupMemberDescription;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.MarkDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;
import com.welvitro.collaborator.json.interfaces.review.materials.response.ReviewVersionsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.Assignment;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfoImpl;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.session.request.LoginTicketRequest;
import com.welvitro.collaborator.json.interfaces.template.request.EditAdminTemplateRequest;
import com.welvitro.collaborator.json.interfaces.template.response.AdminTemplateChecklist;
import com.welvitro.collaborator.json.services.Examples;
import com.welvitro.collaborator.json.services.InitializationService;
import com.welvitro.collaborator.json.services.NoAuthRequired;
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
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The JSON mapping of the API's request and response types, done the way the command handler does
 * it: a command's "args" are converted onto the method's request type, and what the method returns
 * is converted back to a JSON object.
 */
class JsonApiMappingTest {
    /**
     * One mapper serves every test; a configured ObjectMapper may be shared across threads.
     */
    private static final ObjectMapper MAPPER = JsonUtils.createObjectMapper();

    /** The service interfaces in the order the servlet registers them. */
    private static final List<Class<?>> SERVICES = List.of(Examples.class, ReviewService.class,
            ServerInfoService.class, SessionService.class, GroupService.class, UserService.class, ScmService.class,
            SystemAdminService.class, TriggerService.class, ElectronicSignatureService.class, DiffViewerService.class,
            InitializationService.class, AdminCustomFieldService.class, AdminChecklistService.class,
            AdminTemplateService.class, AdminRemoteSystemService.class, AdminRoleTemplateService.class,
            AdminReviewProcessOptionsService.class);

    /**
     * Produces the tree form a command's args arrive in, so the conversions below work on the
     * handler's kind of input.
     */
    private static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    @Test
    void argsFillTheRequestIncludingItsInheritedLocation() throws Exception {
        // sentByANewerClient has no property on the request, yet the conversion is expected to
        // succeed, so unknown args are ignored.
        JsonNode args = json("{\"reviewId\":12,\"versionId\":34,\"path\":\"src/A.java\",\"lineNumber\":7,"
                + "\"comment\":\"typo\",\"customFields\":[{\"name\":\"Severity\",\"value\":[\"Major\"]}],"
                + "\"sentByANewerClient\":true}");

        LineDefectRequest request = MAPPER.convertValue(args, LineDefectRequest.class);

        // Reading through VersionLocation shows that review id, version id and path fill the
        // inherited type's properties.
        VersionLocation location = request;
        assertEquals(12, location.getReviewId());
        assertEquals(34, location.getVersionId());
        assertEquals("src/A.java", location.getPath());
        assertEquals(7, request.getLineNumber());
        assertEquals("typo", request.getComment());
        assertEquals("Severity", request.getCustomFields().get(0).getName());
        // List.copyOf turns whatever collection the value holds into a list that compares equal to
        // List.of.
        assertEquals(List.of("Major"), List.copyOf(request.getCustomFields().get(0).getValue()));
    }

    @Test
    void argsThatDoNotFitTheRequestTypeAreRejected() throws Exception {
        MarkDefectRequest request = MAPPER.convertValue(json("{\"defectId\":3,\"defectMarkType\":\"EXTERNAL\"}"),
                MarkDefectRequest.class);
        // The enum is read from the constant's name as written.
        assertEquals(MarkDefectRequest.DefectMarkType.EXTERNAL, request.getDefectMarkType());

        // The handler lets this exception through; the service answers it as an IllegalArgumentException error.
        assertThrows(IllegalArgumentException.class,
                () -> MAPPER.convertValue(json("{\"defectMarkType\":\"LOST\"}"), MarkDefectRequest.class));
        assertThrows(IllegalArgumentException.class,
                () -> MAPPER.convertValue(json("{\"defectId\":\"three\"}"), MarkDefectRequest.class));
    }

    @Test
    void aMissingArgumentStaysNullForTheServiceToReport() throws Exception {
        // The password is absent, and no default replaces the null.
        LoginTicketRequest request = MAPPER.convertValue(json("{\"login\":\"alice\"}"), LoginTicketRequest.class);
        assertEquals("alice", request.getLogin());
        assertEquals(null, request.getPassword());
    }

    @Test
    void datesAreReadWithTheirOffsetAndWrittenInUtc() throws Exception {
        // 10:01:13 at offset -06:00 is 16:01:13 UTC, and writing gives that instant in Z form, not
        // a number.
        DateEchoRequest echo = MAPPER.convertValue(json("{\"echo\":\"2014-12-01T10:01:13-06:00\"}"),
                DateEchoRequest.class);
        assertEquals(Instant.parse("2014-12-01T16:01:13Z"), echo.getEcho().toInstant());

        assertEquals("{\"echo\":\"2014-12-01T16:01:13Z\"}", MAPPER.writeValueAsString(echo));
    }

    @Test
    void responsesAreWrittenUnderTheirPropertyNames() throws Exception {
        // Only the is-getter is implemented, and its property is written as "loggedIn", with the
        // prefix dropped.
        LoggedInResponse loggedIn = new LoggedInResponse() {
            public Boolean isLoggedIn() {
                return true;
            }
        };
        assertEquals("{\"loggedIn\":true}", MAPPER.writeValueAsString(loggedIn));

        // "default" is a Java keyword but is written as an ordinary JSON key.
        AdminTemplateChecklist checklist = JsonUtils.create(AdminTemplateChecklist.class);
        checklist.setDefault(true);
        checklist.setMandatory(false);
        JsonNode written = MAPPER.valueToTree(checklist);
        assertTrue(written.get("default").asBoolean());
        assertFalse(written.get("mandatory").asBoolean());

        GroupMemberDescription member = JsonUtils.create(GroupMemberDescription.class);
        // Enum values are written by constant name.
        member.setType(GroupMemberDescription.TYPE.ADMIN);
        assertEquals("ADMIN", MAPPER.valueToTree(member).get("type").asText());
    }

    @Test
    void requestsTypedAsInterfacesAreReadIntoTheirImplementations() throws Exception {
        // HasId and HasGuid are interfaces, so the mapper has to pick an implementation for each;
        // the ids come back through their getters.
        assertEquals(5, MAPPER.convertValue(json("{\"id\":5}"), HasId.class).getId());
        assertEquals("g-1", MAPPER.convertValue(json("{\"guid\":\"g-1\"}"), HasGuid.class).getGuid());

        EditAdminTemplateRequest edit = MAPPER.convertValue(json("{\"id\":9,\"automaticLinks\":[{\"id\":3}]}"),
                EditAdminTemplateRequest.class);
        // The cast shows the edit request also satisfies HasId, and each nested link is read into
        // its element type.
        assertEquals(9, ((HasId) edit).getId());
        assertEquals(3, edit.getAutomaticLinks().get(0).getId());

        ReviewInfo info = MAPPER.convertValue(json("{\"reviewId\":4,\"reviewPhase\":\"REWORK\"}"), ReviewInfo.class);
        // The interface ReviewInfo is read as ReviewInfoImpl, and the phase string becomes its
        // enum constant.
        assertTrue(info instanceof ReviewInfoImpl);
        assertEquals("REWORK", info.getReviewPhase().name());
    }

    @Test
    void createdObjectsAreReadyForTheServicesToFill() {
        // create returns the assignments list already present, so a service can add to it without
        // a null check.
        ReviewParticipantsResponse participants = JsonUtils.create(ReviewParticipantsResponse.class);
        participants.getAssignments().add(JsonUtils.create(Assignment.class));
        assertEquals(1, participants.getAssignments().size());

        assertNotNull(JsonUtils.<ReviewVersionsResponse>create(ReviewVersionsResponse.class).getChangelists());

        // Asking for the concrete string config yields an object usable through its common
        // interface.
        AdminCustomFieldConfigStringCommon config =
                JsonUtils.<AdminCustomFieldConfigStringCommon>create(AdminCustomFieldConfigString.class);
        assertTrue(config instanceof AdminCustomFieldConfigString);

        assertTrue(JsonUtils.<ReviewInfo>create(ReviewInfo.class) instanceof ReviewInfoImpl);
    }

    @Test
    void everyCommandTakesOneReadableRequestAtMostAndAnswersWithAnObject() throws Exception {
        // getMethods includes inherited public methods, so each interface's count covers what it
        // inherits.
        int commands = 0;
        for (Class<?> service : SERVICES) {
            for (Method method : service.getMethods()) {
                String name = service.getSimpleName() + "." + method.getName();
                Class<?>[] parameters = method.getParameterTypes();
                assertTrue(parameters.length <= 1, name + " takes too many parameters");
                if (parameters.length == 1) {
                    // An empty args object must convert to a non-null request, so every request
                    // type can be built with no fields set.
                    assertNotNull(MAPPER.convertValue(MAPPER.createObjectNode(), parameters[0]), name);
                }
                Class<?> returned = method.getReturnType();
                // Class.getModifiers marks primitive and array types abstract, so they are skipped
                // along with interfaces, abstract classes and void.
                if (returned != void.class && !Modifier.isAbstract(returned.getModifiers())) {
                    assertTrue(MAPPER.valueToTree(JsonUtils.create(returned)).isObject(), name);
                }
                commands++;
            }
        }
        // The total across all listed interfaces; adding or removing a command changes it.
        assertEquals(222, commands);
    }

    @Test
    void commandsOnTheWayToALoginNeedNoAuthentication() throws Exception {
        // These three commands lie on the way to a log-in and must carry NoAuthRequired;
        // getSelfUser shows that an ordinary command does not.
        assertTrue(SessionService.class.getMethod("getLoginTicket", LoginTicketRequest.class)
                .isAnnotationPresent(NoAuthRequired.class));
        assertTrue(ServerInfoService.class.getMethod("getVersion").isAnnotationPresent(NoAuthRequired.class));
        assertTrue(Examples.class.getMethod("checkLoggedIn").isAnnotationPresent(NoAuthRequired.class));
        assertFalse(UserService.class.getMethod("getSelfUser").isAnnotationPresent(NoAuthRequired.class));
    }
}
