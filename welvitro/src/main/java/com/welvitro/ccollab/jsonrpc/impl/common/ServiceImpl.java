package com.welvitro.ccollab.jsonrpc.impl.common;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.jsonrpc.impl.admin.AdminRemoteSystemServiceImpl;
import com.welvitro.util.WelvitroUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ServiceImpl implements Service
{
    public static final String ERROR_CODE_AUTHENTICATION_ERROR = "AuthenticationError";
    public static final String FIELD_ERROR = "InvalidFieldValue";

    public static final String ACCESS_ERROR = "AccessError";
    public static final String REQUEST_ERROR = "RequestError";

    public static final String INTERNAL_ERROR = "InternalError";
    public static final String ARGUMENT_ERROR = "ArgumentError";

    public static final String ERROR_CODE_REQUIRED_VALUE = "RequiredValue";
    public static final String USER_NOT_FOUND_ERROR = "UserNotFoundError";

    private static final String ERROR_CODE_AUTHORIZATION_ERROR = "AuthorizationError";
    private static final String ERROR_CODE_REQUIRED_ITEMS = "RequiredItems";

    private static final String SEPARATOR = ", ";
    private static final String ERROR_YOU_ARE_NOT_AUTHORIZED = "You are not authorized to call this method.";
    private static final String ERROR_YOU_ARE_NOT_AUTHENTICATED = "You must be authenticated to call this method.";
    private static final String ERROR_ROLE_NOT_RECOGNIZED = "The role given is not recognized.";

    private static final String ERROR_VALUE_MUST_BE_SET_FORMAT = "'%s' must be specified";
    private static final String ERROR_VALUE_REQUIRES_ONE_OR_MORE_FORMAT = "'%s' requires one or more items.";
    private static final String ERROR_VALUE_MUST_NOT_BE_EMPTY_FORMAT = "'%s' must not be empty.";

    private static final String ERROR_TEMPLATE_NAME_NOT_FOUND_FORMAT = "Template with name '%s' was not found.";
    private static final String ERROR_MULTIPLE_TEMPLATE_ID_FORMAT =
        "Multiple template IDs were found for the '%s' template name. Please specify the template by its ID instead: %s";
    private static final String ERROR_TEMPLATE_ID_NOT_FOUND_FORMAT = "Could not retrieve user record for the %d template ID.";

    private static final Log log = LogFactory.getLog(ServiceImpl.class);

    private CollabJSON7001 collabService;
    private Service.Context context;

    protected Service.Context getContext()
    {
        return context;
    }

    @Override
    public void setContext(Context context)
    {
        this.context = context;
        // Built once from the engine and user present now; a later setAuthenticatedUser on the
        // context does not reach this service until setContext is called again.
        this.collabService = new CollabJSON7001(context.getEngine(), context.getAuthenticatedUser());
    }

    public Engine getEngine()
    {
        // Fails with NullPointerException if setContext was never called.
        return this.context.getEngine();
    }

    protected <C extends Collection<T>, T>boolean isNullOrEmpty(C c)
    {
        return (c == null) || c.isEmpty();
    }

    protected User getAuthedUser()
    {
        return this.context.getAuthenticatedUser();
    }

    protected CollabJSON7001 getCollabService()
    {
        return collabService;
    }

    /**
     * Returns the value unchanged so a check can wrap an argument inline.
     */
    protected <T> T notNull(String name, T value)
    {
        if (value == null)
        {
            throw new JsonError(ERROR_CODE_REQUIRED_VALUE, String.format(ERROR_VALUE_MUST_BE_SET_FORMAT, name));
        }

        return value;
    }

    protected <C extends Collection<T>, T> C notEmpty(String name, C c)
    {
        // first to validate null-ness
        notNull(name, c);

        if (c.isEmpty())
        {
            throw new JsonError(ERROR_CODE_REQUIRED_ITEMS, String.format(ERROR_VALUE_REQUIRES_ONE_OR_MORE_FORMAT, name));
        }

        return c;
    }

    protected String notEmpty(String name, String value)
    {
        notNull(name, value);
        // An empty string gets the same RequiredValue code as null, while an empty collection gets
        // RequiredItems. Whitespace-only strings pass.
        if (value.length() == 0)
        {
            throw new JsonError(ERROR_CODE_REQUIRED_VALUE, String.format(ERROR_VALUE_MUST_NOT_BE_EMPTY_FORMAT, name));
        }

        return value;
    }

    /**
     * returns an error as the result of a method call
     *
     * @param errorCode An error code for this error.  This must be a single token
     * @param errorMessage The full text of the error message
     */
    public void returnError(final String errorCode, final String errorMessage)
    {
        // Always throws, never returns normally. The require and check methods rely on this and
        // continue without an else after calling it.
        throw new JsonError(errorCode, errorMessage);
    }

    /**
     * returns an error specific to a bad request object.
     *
     * @param errorMessage The error message to display.
     */
    public void returnBadRequestError(final String errorMessage)
    {
        throw new JsonError(REQUEST_ERROR, errorMessage);
    }

    protected <T> T valOrDefault(T value, T defaultValue)
    {
        return value == null ? defaultValue : value;
    }

    /**
     * will return an error if the authenticated user is not an administrator.
     */
    protected void checkAdmin()
    {
        // requireUser throws first when nobody is authenticated, so isAdministrator is never
        // called on null.
        User clientUser = requireUser();
        if (!clientUser.isAdministrator())
        {
            returnError(ERROR_CODE_AUTHORIZATION_ERROR, ERROR_YOU_ARE_NOT_AUTHORIZED);
        }
    }

    /**
     * will return an error if the authenticated user is neither an administrator nor a remote systems administrator.
     */
    protected void checkRemoteSystemAdmin()
    {
        User clientUser = requireUser();
        // Either flag is enough.
        if (!clientUser.isAdministrator() && !clientUser.isRemoteSystemsAdmin())
        {
            returnError(ERROR_CODE_AUTHORIZATION_ERROR, ERROR_YOU_ARE_NOT_AUTHORIZED);
        }
    }

    /**
     * will return an error if the authenticated user is not authorized to do anything with roles
     */
    protected void checkAllowedToModifyRoles()
    {
        User clientUser = requireUser();
        if (!clientUser.canEditRoles())
        {
            returnError(ERROR_CODE_AUTHORIZATION_ERROR, ERROR_YOU_ARE_NOT_AUTHORIZED);
        }
    }

    protected User requireUser()
    {
        User clientUser = getAuthedUser();

        if (clientUser == null)
        {
            returnError(ERROR_CODE_AUTHENTICATION_ERROR, ERROR_YOU_ARE_NOT_AUTHENTICATED);
        }

        return clientUser;
    }

    /**
     * Returns the user with the given login, returning an error if one is not found.
     *
     * @param login The login to lookup.
     * @return the engine representation of a user
     */
    protected User requireUser(String login)
    {
        // Catches both null and "" before any engine lookup.
        if (StringUtils.isEmpty(login))
        {
            returnError(REQUEST_ERROR, "Login must be specified");
        }

        User user = getEngine().userByLogin(login);
        if (user == null)
        {
            returnError(USER_NOT_FOUND_ERROR, "The given login name \"" + login + "\" does not not exist on this system.");
        }

        return user;
    }

    protected Review requireReview(Integer reviewId)
    {
        if (reviewId == null)
        {
            returnError(REQUEST_ERROR, "No review ID was provided");
        }

        Review review = getEngine().loadEngineObjectById(Review.class, reviewId);
        if (review == null)
        {
            returnError("ReviewNotFound", "The review with id " + reviewId + " could not be found.");
        }

        return review;
    }

    protected Version requireVersion(Integer versionId)
    {
        if (versionId == null)
        {
            returnError(REQUEST_ERROR, "No version ID was provided");
        }

        Version version = getEngine().loadEngineObjectById(Version.class, versionId);
        if (version == null)
        {
            returnError("VersionNotFound", "The version with id " + versionId + " could not be found.");
        }

        return version;
    }

    /**
     * Unlike convertRoleSafe, never returns null: an unrecognized role is logged and then raised
     * as ArgumentError.
     */
    protected Role convertRole(com.welvitro.collaborator.json.interfaces.user.request.Role givenRole)
    {
        Role engineRole = convertRoleSafe(givenRole);
        if (engineRole == null)
        {
            log.error(ERROR_ROLE_NOT_RECOGNIZED);
            returnError(ARGUMENT_ERROR, ERROR_ROLE_NOT_RECOGNIZED);
        }

        return engineRole;
    }

    /**
     * Returns an engine role from a given role specified in JSON, or null
     * if the role was not recognized or is not supported.
     *
     * @param givenRole The role to convert
     * @return the matching engine role, or null
     */
    protected Role convertRoleSafe(com.welvitro.collaborator.json.interfaces.user.request.Role givenRole)
    {
        Engine engine = getEngine();
        Role engineRole = null;

        // engine role IDs: 1 = moderator, 3 = reviewer, 4 = observer
        switch (givenRole)
        {
        case MODERATOR:
            engineRole = engine.loadRoleById(1);
            break;

        case REVIEWER:
            engineRole = engine.loadRoleById(3);
            break;

        case OBSERVER:
            engineRole = engine.loadRoleById(4);
            break;
        }

        return engineRole;
    }

    /**
     * Return the engine ReviewTemplate object based on the name of the template.
     *
     * @param reviewTemplateName Name of the template to find
     */
    protected ReviewTemplate getReviewTemplateByName(final String reviewTemplateName)
    {
        Engine engine = getEngine();
        List<ReviewTemplate> templates = engine.reviewTemplatesByName(reviewTemplateName);
        if (WelvitroUtils.isEmpty(templates))
        {
            returnError(INTERNAL_ERROR, String.format(ERROR_TEMPLATE_NAME_NOT_FOUND_FORMAT, reviewTemplateName));
        }
        // A shared name is rejected rather than guessed. For example, templates 5 and 9 give a
        // message ending "by its ID instead: 5, 9".
        if (templates.size() > 1)
        {
            List<Integer> templateIDs = new ArrayList<Integer>(templates.size());
            for (ReviewTemplate reviewTemplate : templates)
            {
                templateIDs.add(reviewTemplate.getId());
            }
            returnError(INTERNAL_ERROR, String.format(ERROR_MULTIPLE_TEMPLATE_ID_FORMAT, reviewTemplateName, Joiner
                    .on(SEPARATOR).join(templateIDs)));
        }

        // Only reached when exactly one template matched.
        return templates.get(0);
    }

    /**
     * Return the engine ReviewTemplate object based on either the ID or the name of the template. ID takes precedence in case both are specified.
     *
     * @param templateId ID of the template to find
     * @param templateName Name of the template to find
     */
    protected ReviewTemplate getReviewTemplateByIdOrName(final Integer templateId, final String templateName)
    {
        ReviewTemplate reviewTemplate = null;
        // The name is resolved even when an ID is given. An unknown or ambiguous name therefore
        // still throws, although the ID result would replace it. If both are null, null is
        // returned.
        if (templateName != null)
        {
            reviewTemplate = getReviewTemplateByName(templateName);
        }
        if (templateId != null)
        {
            // templateId is known non-null here, so unboxing to int is safe.
            reviewTemplate = getReviewTemplateById(templateId);
        }

        return reviewTemplate;
    }

    protected ReviewTemplate getReviewTemplateById(final int reviewTemplateId)
    {
        Engine engine = getEngine();
        ReviewTemplate reviewTemplate = engine.reviewTemplateById(reviewTemplateId);
        if (reviewTemplate == null)
        {
            returnError(INTERNAL_ERROR, String.format(ERROR_TEMPLATE_ID_NOT_FOUND_FORMAT, reviewTemplateId));
        }

        return reviewTemplate;
    }

    protected AdminRemoteSystemServiceImpl getAdminRemoteSystemService()
    {
        // A new instance on every call, sharing this context; its setContext builds its own collab
        // service.
        AdminRemoteSystemServiceImpl service = new AdminRemoteSystemServiceImpl();
        service.setContext(this.getContext());
        return service;
    }

}
