// STAND-IN, not the real thing: a repository hosting service and issue tracker on loopback that
// answers the few calls the review server's remote-system code makes, from data it keeps in memory:
// of the GitHub Enterprise REST API (under /api/v3) two repositories of "acme", listed one per page
// (Link: rel="next") or by organisation, and their webhooks; of the Jira REST API (under /rest/api/2) the signed-in
// account, two projects and the issue ACME-7, whose status tests change through
// POST <url>/_issues?key=ACME-7&status=Done, the create-meta of the projects (issue types Bug, which
// requires a priority, and Task) and the creation of issues, which it keeps under new keys; of an Azure DevOps collection (under /acme/_apis, basic
// authentication with the token as password) the work item 12, its projects and, as Azure DevOps Git, the same two repositories
// (project "acme"), service hook subscriptions, pull requests by source branch, their iterations, changes and work items; of
// Bitbucket Cloud's REST API (under /2.0; the review server's -Dcom.welvitro.ccollab.bitbucket.api.url=<url>/2.0)
// the repositories of workspace "team", their hooks, pull requests by query, diffstats and merge bases; pull requests, which
// tests open, update and close through POST <url>/_pulls?repo=acme/widgets&number=1&sha=abc&state=open[&branch=speed] (base
// "main" at commit b1); and what a pull request's
// review is made of: the comparison of two commits and a file's contents at a commit, of the commits it holds
// (b1, and h1 after it: README.md changed, src/Speed.java added, docs/old.txt removed; h2 after h1 changes both again). Only the token "good-token" is
// accepted (Jira: user "jira-user", Bitbucket: "bb-user"). What ends a pull request's review does to it on GitHub: merge
// (PUT .../pulls/N/merge, refused for one that is closed or conflicting: &mergeable_state=dirty on POST <url>/_pulls marks
// it so, &mergeable_state=behind behind its base), close (PATCH, or POST with X-HTTP-Method-Override: PATCH), its
// requested reviewers (GET, POST .../pulls/N/requested_reviewers), a commit's statuses (POST .../statuses/SHA, e.g. a
// running build: {"state":"pending","context":"ci"}) and their combination (GET .../commits/SHA/status); a pull request
// shows mergeable, mergeable_state, merged and how (merge_method). It also takes the webhook events the review server sends to
// <url>/services/webhooks/github, as the review server would, and lists them at GET <url>/_events.
// As GitLab (under /api/v4, project "acme%2Fwidgets") and as Bitbucket Server (under /rest/api/1.0, repository
// "projects/ACME/repos/widgets", user "bb-user" or the token as bearer) it serves the same two repositories, listed one per
// page, their webhooks, the pull requests (by source branch: open them with &branch=speed; merge requests by iid), their
// changes against b1 and a file at a commit; what a review's end does to them there as on GitHub: a merge request (its
// conflicts, diverged commits and reviewers), its merge (squash or not) and close, a commit's statuses; a Bitbucket
// Server pull request's merge check, merge and decline, and a commit's build statuses (/rest/build-status/1.0).
// The same as Bitbucket Cloud (a pull request's reviewers, a diffstat's "merge conflict" for a conflicting one, merge by
// strategy, decline, a commit's build statuses) and as Azure DevOps Git (a pull request's mergeStatus and reviewers, its
// completion by merge strategy, refused with conflicts, whose transitionWorkItems closes work item 12, its abandonment,
// a commit's statuses). &reviewers=bob,carol on POST <url>/_pulls gives a pull request of any host its reviewers.
//
// Start (Java 17, no build needed):  java stubs/repository-host/RepositoryHostServer.java [port]
// It listens on the loopback address (port 0 or none = a free port) and prints
// "listening on <url>"; use that URL as the GitHub Enterprise host or repository server.
// GET <url>/_hooks lists the webhooks it holds (for tests).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers many hosting and tracking APIs from one synchronized handler on loopback. handle routes
 * each request by path prefix to per-host helpers. These helpers share the same in-memory lists:
 * hooks, pull requests ("repository number sha state branch"), statuses keyed "host sha", merge
 * states, merge methods and reviewers. So a pull request set through POST /_pulls shows on every
 * host that names its repository. Nothing is written to disk, so a restart starts again from the
 * fixed data.
 */
public class RepositoryHostServer {
    private static final String TOKEN = "good-token";
    private static final String[] REPOSITORIES = { "acme/widgets", "acme/gadgets" };
    private static final Pattern HOOK_URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    private static String base;
    /** Each hook as "id repository url". */
    private static final List<String> hooks = new ArrayList<>();
    private static int nextHookId = 1;
    /** Each pull request as "repository number sha state branch". */
    private static final List<String> pulls = new ArrayList<>();
    /** The Jira projects: key and name. */
    private static final String[][] PROJECTS = { { "ACME", "Acme" }, { "WID", "Widgets" } };
    /** The fields of each Jira issue type in create-meta: Bug requires a priority besides the summary. */
    private static final java.util.Map<String, String> ISSUE_TYPE_FIELDS = new java.util.TreeMap<>(java.util.Map.of(
        "Bug", "\"summary\":{\"required\":true,\"name\":\"Summary\",\"schema\":{\"type\":\"string\"}},\"priority\":{\"required\":true,"
            + "\"name\":\"Priority\",\"schema\":{\"type\":\"priority\"},\"allowedValues\":[{\"id\":\"1\",\"name\":\"High\"},{\"id\":\"3\",\"name\":\"Low\"}]},"
            + "\"labels\":{\"required\":false,\"name\":\"Labels\",\"schema\":{\"type\":\"array\",\"items\":\"string\"}}",
        "Task", "\"summary\":{\"required\":true,\"name\":\"Summary\",\"schema\":{\"type\":\"string\"}}"));
    private static int nextIssueNumber = 8;
    /** Jira issues by key: summary and status. */
    private static final java.util.Map<String, String[]> issues = new java.util.HashMap<>(java.util.Map.of("ACME-7", new String[] { "Crash on start", "Open" }));
    /** The files of each commit (of every repository) by path. */
    private static final java.util.Map<String, java.util.Map<String, String>> commits = java.util.Map.of(
        "b1", java.util.Map.of("README.md", "Widgets\n", "src/Widget.java", "class Widget {\n}\n", "docs/old.txt", "old\n"),
        "h1", java.util.Map.of("README.md", "Widgets, faster\n", "src/Widget.java", "class Widget {\n}\n", "src/Speed.java", "class Speed {\n}\n"),
        "h2", java.util.Map.of("README.md", "Widgets, fastest\n", "src/Widget.java", "class Widget {\n}\n", "src/Speed.java", "class Speed {\n    int level;\n}\n"));
    /** The commits in the order they were made, each on top of the one before. */
    private static final List<String> HISTORY = List.of("b1", "h1", "h2");
    /** The Bitbucket Cloud repositories (of workspace "team"). */
    private static final String[] BITBUCKET_REPOSITORIES = { "team/widgets", "team/gadgets" };
    /** Of each pull request ("repository number"): its mergeable_state (clean, dirty: conflicts, behind), the method it was merged by, its reviewers. */
    private static final java.util.Map<String, String> mergeStates = new java.util.HashMap<>(), mergeMethods = new java.util.HashMap<>();
    private static final java.util.Map<String, List<String>> reviewers = new java.util.HashMap<>();
    /** The statuses of each commit on each host ("host sha"): by context (name, key), its state, description and address. */
    private static final java.util.Map<String, java.util.Map<String, String[]>> statuses = new java.util.HashMap<>();
    /** The state of Azure DevOps' work item 12 (closed with a pull request completed with its work items). */
    private static String workItemState = "Active";
    /** Each webhook event received as "event signature action number". */
    private static final List<String> events = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", RepositoryHostServer::handle);
        server.start();
        System.out.println("listening on " + base);
        System.out.flush();
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        if (path.equals("/_hooks")) {
            answer(exchange, 200, "[" + String.join(",", hooks.stream().map(h -> "\"" + h + "\"").toList()) + "]", null);
            return;
        }
        if (path.equals("/_events")) {
            answer(exchange, 200, "[" + String.join(",", events.stream().map(e -> "\"" + e + "\"").toList()) + "]", null);
            return;
        }
        if (path.equals("/_pulls") && method.equals("POST")) {
            java.util.Map<String, String> pull = new java.util.HashMap<>();
            for (String pair : query.split("&"))
                pull.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            pulls.removeIf(p -> p.startsWith(pull.get("repo") + " " + pull.get("number") + " "));
            pulls.add(pull.get("repo") + " " + pull.get("number") + " " + pull.get("sha") + " " + pull.get("state") + " " + pull.getOrDefault("branch", "speed"));
            mergeStates.put(pull.get("repo") + " " + pull.get("number"), pull.getOrDefault("mergeable_state", "clean"));
            if (pull.containsKey("reviewers"))
                reviewers.put(pull.get("repo") + " " + pull.get("number"), new ArrayList<>(List.of(pull.get("reviewers").split(","))));
            answer(exchange, 204, "", null);
            return;
        }
        if (path.equals("/_issues") && method.equals("POST")) {
            Matcher issue = Pattern.compile("key=([^&]+)&status=([^&]+)").matcher(query);
            if (issue.find() && issues.containsKey(issue.group(1)))
                issues.get(issue.group(1))[1] = issue.group(2);
            answer(exchange, 204, "", null);
            return;
        }
        if (path.equals("/services/webhooks/github") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher action = Pattern.compile("\"action\":\"([a-z]+)\",\"number\":(\\d+)").matcher(body);
            events.add(exchange.getRequestHeaders().getFirst("x-github-event") + " " + exchange.getRequestHeaders().getFirst("x-hub-signature")
                + " " + (action.find() ? action.group(1) + " " + action.group(2) : "?"));
            answer(exchange, 202, "", null);
            return;
        }
        if (path.startsWith("/rest/api/2/")) {
            String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(("jira-user:" + TOKEN).getBytes(StandardCharsets.UTF_8));
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                answer(exchange, 401, "{\"errorMessages\":[\"You are not authenticated.\"]}", null);
            else if (path.equals("/rest/api/2/myself"))
                answer(exchange, 200, "{\"name\":\"jira-user\"}", null);
            else if (path.equals("/rest/api/2/project"))
                answer(exchange, 200, "[" + String.join(",", java.util.Arrays.stream(PROJECTS).map(RepositoryHostServer::project).toList()) + "]", null);
            else if (path.equals("/rest/api/2/issue/createmeta"))
                answer(exchange, 200, createMeta(query), null);
            else if (path.equals("/rest/api/2/issue") && method.equals("POST"))
                createIssue(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            else if (path.startsWith("/rest/api/2/issue/") && issues.containsKey(path.substring("/rest/api/2/issue/".length()))) {
                String key = path.substring("/rest/api/2/issue/".length());
                answer(exchange, 200, "{\"key\":\"" + key + "\",\"fields\":{\"summary\":\"" + issues.get(key)[0] + "\",\"status\":{\"name\":\""
                    + issues.get(key)[1] + "\"}}}", null);
            }
            else
                answer(exchange, 404, "{\"errorMessages\":[\"Not found\"]}", null);
            return;
        }
        if (path.startsWith("/2.0/")) {
            bitbucket(exchange, path, query, method);
            return;
        }
        if (path.matches("^/acme/(?:[^/]+/)?_apis/.*")) {
            if (!TOKEN.equals(password(exchange)))
                answer(exchange, 401, "", null);
            else if (path.equals("/acme/_apis/wit/workitems/12"))
                answer(exchange, 200, "{\"id\":12,\"fields\":{\"System.Title\":\"Slow search\",\"System.State\":\"" + workItemState + "\"},"
                    + "\"_links\":{\"html\":{\"href\":\"" + base + "/acme/_workitems/edit/12\"}}}", null);
            else if (!azureAction(exchange, path, method))
                azure(exchange, path, query == null ? "" : query, method);
            return;
        }
        if (path.startsWith("/rest/build-status/1.0/") || path.matches("^/rest/api/1\\.0/projects/.*/pull-requests/\\d+/(merge|decline)$")) {
            bitbucketServerAction(exchange, path, method);
            return;
        }
        if (path.startsWith("/rest/api/1.0/")) {
            bitbucketServer(exchange, method);
            return;
        }
        // Only "Bearer good-token" passes on the GitHub and GitLab paths; GitHub also takes the
        // "token" scheme and GitLab a PRIVATE-TOKEN header, and both get 401 here.
        if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"message\":\"Bad credentials\"}", null);
            return;
        }
        if (path.startsWith("/api/v4/") && !gitLabAction(exchange, method)) {
            gitLab(exchange, method);
            return;
        }
        if (path.equals("/api/v3/user/repos") && method.equals("GET")) {
            // Each page holds one repository whatever per_page says, and only a query containing
            // page=2 gives the second page, so page=3 returns page 1 again; GitHub pages by
            // per_page, 30 by default, and returns an empty list past the end.
            int page = query != null && query.contains("page=2") ? 2 : 1;
            String next = page == 1 ? "<" + base + "/api/v3/user/repos?per_page=1&page=2>; rel=\"next\"" : null;
            answer(exchange, 200, "[" + repository(REPOSITORIES[page - 1]) + "]", next);
            return;
        }
        if (pullRequestCall(exchange, path, method))
            return;
        Matcher org = Pattern.compile("^/api/v3/orgs/([^/]+)/repos$").matcher(path);
        if (org.matches() && method.equals("GET")) {
            List<String> listed = java.util.Arrays.stream(REPOSITORIES).filter(r -> r.startsWith(org.group(1) + "/")).map(RepositoryHostServer::repository).toList();
            answer(exchange, listed.isEmpty() ? 404 : 200, listed.isEmpty() ? "{\"message\":\"Not Found\"}" : "[" + String.join(",", listed) + "]", null);
            return;
        }
        Matcher pullPath = Pattern.compile("^/api/v3/repos/([^/]+/[^/]+)/pulls(?:/(\\d+))?$").matcher(path);
        // The query is ignored: without a number only open pull requests are listed, and state,
        // head or base filters have no effect, though GitHub honours them.
        if (pullPath.matches() && method.equals("GET")) {
            List<String> listed = new ArrayList<>();
            for (String pull : pulls) {
                String[] parts = pull.split(" ");
                if (parts[0].equals(pullPath.group(1)) && (pullPath.group(2) == null ? parts[3].equals("open") : parts[1].equals(pullPath.group(2))))
                    listed.add("{\"number\":" + parts[1] + ",\"state\":\"" + parts[3] + "\",\"title\":\"Pull " + parts[1] + "\",\"head\":{\"sha\":\"" + parts[2]
                        + "\"},\"base\":{\"ref\":\"main\",\"sha\":\"b1\",\"repo\":" + repository(parts[0]) + "}" + mergeFields(parts[0] + " " + parts[1]) + "}");
            }
            if (pullPath.group(2) != null && listed.isEmpty())
                answer(exchange, 404, "{\"message\":\"Not Found\"}", null);
            else
                answer(exchange, 200, pullPath.group(2) != null ? listed.get(0) : "[" + String.join(",", listed) + "]", null);
            return;
        }
        Matcher compare = Pattern.compile("^/api/v3/repos/([^/]+/[^/]+)/compare/([^/.]+)\\.\\.\\.([^/.]+)$").matcher(path);
        if (compare.matches() && commits.containsKey(compare.group(2)) && commits.containsKey(compare.group(3))) {
            java.util.Map<String, String> before = commits.get(compare.group(2)), after = commits.get(compare.group(3));
            List<String> files = new ArrayList<>();
            java.util.TreeSet<String> paths = new java.util.TreeSet<>(before.keySet());
            paths.addAll(after.keySet());
            for (String file : paths)
                if (!after.containsKey(file))
                    files.add("{\"filename\":\"" + file + "\",\"status\":\"removed\"}");
                else if (!after.get(file).equals(before.get(file)))
                    files.add("{\"filename\":\"" + file + "\",\"status\":\"" + (before.containsKey(file) ? "modified" : "added") + "\"}");
            // The merge base is simply the first commit named, and each file carries only its name
            // and status; GitHub computes the merge base and also returns commits, ahead_by and
            // patches.
            answer(exchange, 200, "{\"merge_base_commit\":{\"sha\":\"" + compare.group(2) + "\"},\"files\":[" + String.join(",", files) + "]}", null);
            return;
        }
        Matcher contents = Pattern.compile("^/api/v3/repos/([^/]+/[^/]+)/contents/(.+)$").matcher(path);
        String ref = query == null ? "" : query.replaceFirst("^(?:.*&)?ref=([^&]*).*$", "$1");
        // Without a ref the answer is 404, where GitHub reads the default branch.
        if (contents.matches() && commits.containsKey(ref) && commits.get(ref).containsKey(contents.group(2))) {
            answer(exchange, 200, "{\"path\":\"" + contents.group(2) + "\",\"encoding\":\"base64\",\"content\":\""
                + java.util.Base64.getEncoder().encodeToString(commits.get(ref).get(contents.group(2)).getBytes(StandardCharsets.UTF_8)) + "\"}", null);
            return;
        }
        Matcher repo = Pattern.compile("^/api/v3/repos/([^/]+/[^/]+)(/hooks(?:/(\\d+))?)?$").matcher(path);
        if (!repo.matches() || !List.of(REPOSITORIES).contains(repo.group(1))) {
            answer(exchange, 404, "{\"message\":\"Not Found\"}", null);
            return;
        }
        String fullName = repo.group(1);
        if (repo.group(2) == null) {
            answer(exchange, 200, repository(fullName), null);
        } else if (repo.group(3) != null && method.equals("DELETE")) {
            // A hook is removed by its id alone, whatever repository the path names, and 204 comes
            // back even when none matched; GitHub answers 404 for a hook it does not have.
            hooks.removeIf(h -> h.startsWith(repo.group(3) + " "));
            answer(exchange, 204, "", null);
        } else if (method.equals("GET")) {
            List<String> listed = new ArrayList<>();
            for (String hook : hooks) {
                String[] parts = hook.split(" ");
                if (parts[1].equals(fullName))
                    listed.add("{\"id\":" + parts[0] + ",\"config\":{\"url\":\"" + parts[2] + "\"}}");
            }
            answer(exchange, 200, "[" + String.join(",", listed) + "]", null);
        } else if (method.equals("POST")) {
            Matcher url = HOOK_URL.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!url.find()) {
                answer(exchange, 422, "{\"message\":\"url is missing\"}", null);
                return;
            }
            hooks.add(nextHookId + " " + fullName + " " + url.group(1));
            answer(exchange, 201, "{\"id\":" + nextHookId++ + "}", null);
        } else {
            answer(exchange, 405, "{\"message\":\"Not allowed\"}", null);
        }
    }

    /** A pull request's merge state: mergeable (no conflicts), mergeable_state, merged and (the stand-in's own) merge_method. */
    private static String mergeFields(String pull) {
        // mergeable is always true or false here, while GitHub answers null while it is still
        // computing mergeability.
        return ",\"mergeable\":" + !"dirty".equals(mergeStates.get(pull)) + ",\"mergeable_state\":\"" + mergeStates.getOrDefault(pull, "clean")
            + "\",\"merged\":" + mergeMethods.containsKey(pull) + (mergeMethods.containsKey(pull) ? ",\"merge_method\":\"" + mergeMethods.get(pull) + "\"" : "");
    }

    /**
     * GitHub's calls that act on a pull request and its head: merge (refused for a closed or conflicting one), close (PATCH,
     * or POST with X-HTTP-Method-Override), its requested reviewers (GET, POST), a commit's statuses (POST) and combined status.
     */
    private static boolean pullRequestCall(HttpExchange exchange, String path, String method) throws IOException {
        Matcher call = Pattern.compile("^/api/v3/repos/([^/]+/[^/]+)/(?:pulls/(\\d+)(/merge|/requested_reviewers)?|statuses/(\\w+)|commits/(\\w+)/status)$").matcher(path);
        if (!call.matches())
            return false;
        if ("PATCH".equals(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override")))
            method = "PATCH";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), pull = call.group(1) + " " + call.group(2);
        String listed = pullState(pull);
        if (call.group(4) != null && method.equals("POST")) {
            answer(exchange, 201, setStatus("github " + call.group(4), field(body, "context", "default"), body, "state", "description", "target_url",
                "{\"context\":\"%s\",\"state\":\"%s\",\"description\":\"%s\",\"target_url\":\"%s\"}"), null);
        } else if (call.group(5) != null) {
            List<String> all = statuses("github " + call.group(5), "{\"context\":\"%s\",\"state\":\"%s\",\"description\":\"%s\",\"target_url\":\"%s\"}");
            String combined = all.stream().anyMatch(t -> t.matches(".*\"state\":\"(failure|error)\".*")) ? "failure"
                : all.isEmpty() || all.stream().anyMatch(t -> t.contains("\"state\":\"pending\"")) ? "pending" : "success";
            answer(exchange, 200, "{\"sha\":\"" + call.group(5) + "\",\"state\":\"" + combined + "\",\"statuses\":[" + String.join(",", all) + "]}", null);
        } else if (listed == null || call.group(2) == null) {
            return false;
        } else if ("/merge".equals(call.group(3)) && method.equals("PUT")) {
            if (!merge(pull, field(body, "merge_method", "merge"))) {
                answer(exchange, 405, "{\"message\":\"Pull Request is not mergeable\"}", null);
                return true;
            }
            answer(exchange, 200, "{\"merged\":true,\"message\":\"Pull Request successfully merged\"}", null);
        } else if ("/requested_reviewers".equals(call.group(3))) {
            Matcher logins = Pattern.compile("\"([^\"]+)\"").matcher(body.replaceFirst("^.*\"reviewers\"\\s*:\\s*\\[([^\\]]*)\\].*$", "$1"));
            while (method.equals("POST") && logins.find())
                reviewers.computeIfAbsent(pull, p -> new ArrayList<>()).add(logins.group(1));
            // POST answers with the reviewer list, where GitHub answers with the whole pull
            // request. Logins are appended, so one requested twice is listed twice.
            answer(exchange, method.equals("POST") ? 201 : 200, "{\"users\":[" + String.join(",", reviewers.getOrDefault(pull, List.of()).stream()
                .map(login -> "{\"login\":\"" + login + "\"}").toList()) + "],\"teams\":[]}", null);
        } else if (call.group(3) == null && method.equals("PATCH")) {
            setPullState(pull, field(body, "state", listed));
            answer(exchange, 200, "{\"number\":" + call.group(2) + ",\"state\":\"" + field(body, "state", "") + "\"}", null);
        } else
            return false;
        return true;
    }

    /** Merges the open pull request ("repository number") that has no conflicts by the method; false when it can't. */
    private static boolean merge(String pull, String method) {
        if (!"open".equals(pullState(pull)) || "dirty".equals(mergeStates.get(pull)))
            return false;
        setPullState(pull, "closed");
        mergeMethods.put(pull, method);
        return true;
    }

    /** Keeps the status that the body's fields (state, description, address) give the commit ("host sha"); answers it in the format. */
    private static String setStatus(String commit, String context, String body, String state, String description, String url, String format) {
        String[] status = { context, field(body, state, ""), field(body, description, ""), field(body, url, "") };
        // Only the latest status per context is kept, so a later POST with the same context
        // replaces the earlier one; GitHub keeps every status as history, and only its combined
        // view takes the latest per context.
        statuses.computeIfAbsent(commit, c -> new java.util.TreeMap<>()).put(context, status);
        return String.format(format, (Object[]) status);
    }

    /** The statuses of the commit ("host sha") in the format (context, state, description, address). */
    private static List<String> statuses(String commit, String format) {
        return statuses.getOrDefault(commit, java.util.Map.of()).values().stream().map(status -> String.format(format, (Object[]) status)).toList();
    }

    /**
     * GitLab's calls that act on a merge request and its head: one merge request (GET; closing it: PUT state_event=close),
     * its merge (PUT .../merge, squash or not, refused for a closed or conflicting one), a commit's statuses (POST
     * /statuses/SHA, GET /repository/commits/SHA/statuses).
     */
    private static boolean gitLabAction(HttpExchange exchange, String method) throws IOException {
        Matcher call = Pattern.compile("^/api/v4/projects/([^/]+)/(?:merge_requests/(\\d+)(/merge)?|statuses/(\\w+)|repository/commits/(\\w+)/statuses)$")
            .matcher(exchange.getRequestURI().getRawPath());
        if (!call.matches())
            return false;
        String name = java.net.URLDecoder.decode(call.group(1), StandardCharsets.UTF_8), pull = name + " " + call.group(2), state = pullState(pull);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), format = "{\"name\":\"%s\",\"status\":\"%s\","
            + "\"description\":\"%s\",\"target_url\":\"%s\"}";
        if (call.group(4) != null && method.equals("POST"))
            answer(exchange, 201, setStatus("gitlab " + call.group(4), field(body, "name", "default"), body, "state", "description", "target_url", format), null);
        else if (call.group(5) != null)
            answer(exchange, 200, "[" + String.join(",", statuses("gitlab " + call.group(5), format)) + "]", null);
        else if (state == null)
            answer(exchange, 404, "{\"message\":\"404 Not found\"}", null);
        else if (call.group(3) != null && !merge(pull, body.matches("(?s).*\"squash\"\\s*:\\s*true.*") ? "squash" : "merge"))
            answer(exchange, "open".equals(state) ? 406 : 405, "{\"message\":\"" + ("open".equals(state) ? "Branch cannot be merged" : "405 Method Not Allowed") + "\"}", null);
        else {
            if (call.group(3) == null && method.equals("PUT") && "close".equals(field(body, "state_event", "")))
                setPullState(pull, "closed");
            String[] fields = pullsOf(name).stream().filter(p -> p[1].equals(call.group(2))).findFirst().get();
            answer(exchange, 200, gitLabMergeRequest(fields, ",\"has_conflicts\":" + "dirty".equals(mergeStates.get(pull)) + ",\"diverged_commits_count\":"
                + ("behind".equals(mergeStates.get(pull)) ? 1 : 0) + ",\"reviewers\":[" + String.join(",", reviewers.getOrDefault(pull, List.of()).stream()
                .map(login -> "{\"username\":\"" + login + "\"}").toList()) + "]" + (mergeMethods.containsKey(pull) ? ",\"merge_method\":\"" + mergeMethods.get(pull) + "\"" : ""))
                .replace("\"state\":\"closed\"", mergeMethods.containsKey(pull) ? "\"state\":\"merged\"" : "\"state\":\"closed\""), null);
        }
        return true;
    }

    /**
     * Bitbucket Server's calls that act on a pull request and its head (user "bb-user" with the token, or the token as
     * bearer): its merge check (GET .../merge), merge (POST .../merge, refused for a conflicting one) and decline (POST
     * .../decline), and a commit's build statuses (GET, POST /rest/build-status/1.0/commits/SHA).
     */
    private static void bitbucketServerAction(HttpExchange exchange, String path, String method) throws IOException {
        Matcher call = Pattern.compile("^/rest/(?:api/1\\.0/projects/([^/]+)/repos/([^/]+)/pull-requests/(\\d+)/(merge|decline)|build-status/1\\.0/commits/(\\w+))$").matcher(path);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization"), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String pull = call.matches() && call.group(1) != null ? call.group(1).toLowerCase(java.util.Locale.ROOT) + "/" + call.group(2) + " " + call.group(3) : "";
        String format = "{\"key\":\"%s\",\"state\":\"%s\",\"description\":\"%s\",\"url\":\"%s\"}";
        if (!("Basic " + java.util.Base64.getEncoder().encodeToString(("bb-user:" + TOKEN).getBytes(StandardCharsets.UTF_8))).equals(authorization)
            && !("Bearer " + TOKEN).equals(authorization))
            answer(exchange, 401, "{\"errors\":[{\"message\":\"Authentication failed. Please check your credentials and try again.\"}]}", null);
        else if (call.group(5) != null && method.equals("POST")) {
            setStatus("bitbucket-server " + call.group(5), field(body, "key", "default"), body, "state", "description", "url", format);
            answer(exchange, 204, "", null);
        } else if (call.group(5) != null)
            answer(exchange, 200, page(statuses("bitbucket-server " + call.group(5), format)), null);
        else if (pullState(pull) == null)
            answer(exchange, 404, "{\"errors\":[{\"message\":\"Pull request " + call.group(3) + " does not exist.\"}]}", null);
        else if (call.group(4).equals("merge") && method.equals("GET"))
            answer(exchange, 200, "{\"canMerge\":" + !"dirty".equals(mergeStates.get(pull)) + ",\"conflicted\":" + "dirty".equals(mergeStates.get(pull))
                + ",\"outcome\":\"" + ("dirty".equals(mergeStates.get(pull)) ? "CONFLICTED" : "CLEAN") + "\",\"vetoes\":[]}", null);
        else if (!"open".equals(pullState(pull)) || call.group(4).equals("merge") && !merge(pull, "merge"))
            answer(exchange, 409, "{\"errors\":[{\"message\":\"The pull request is not open or has conflicts.\"}]}", null);
        else {
            if (call.group(4).equals("decline"))
                setPullState(pull, "closed");
            answer(exchange, 200, bitbucketServerPull(pullsOf(pull.split(" ")[0]).stream().filter(p -> p[1].equals(call.group(3))).findFirst().get()), null);
        }
    }

    /**
     * Bitbucket Cloud's calls that act on a pull request and its head: merge (POST .../merge with its merge_strategy,
     * refused for a closed or conflicting one), decline (POST .../decline), and a commit's build statuses (GET
     * .../commit/SHA/statuses, POST .../commit/SHA/statuses/build).
     */
    private static boolean bitbucketAction(HttpExchange exchange, String fullName, String rest, String method) throws IOException {
        Matcher call = Pattern.compile("^/(?:pullrequests/(\\d+)/(merge|decline)|commit/(\\w+)/statuses(/build)?)$").matcher(rest);
        if (!call.matches())
            return false;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), pull = fullName + " " + call.group(1);
        String format = "{\"key\":\"%s\",\"state\":\"%s\",\"description\":\"%s\",\"url\":\"%s\"}";
        if (call.group(4) != null && method.equals("POST"))
            answer(exchange, 201, setStatus("bitbucket " + call.group(3), field(body, "key", "default"), body, "state", "description", "url", format), null);
        else if (call.group(3) != null)
            answer(exchange, 200, "{\"values\":[" + String.join(",", statuses("bitbucket " + call.group(3), format)) + "]}", null);
        else if (!"open".equals(pullState(pull)) || call.group(2).equals("merge") && !merge(pull, field(body, "merge_strategy", "merge_commit")))
            answer(exchange, 400, "{\"type\":\"error\",\"error\":{\"message\":\"You can't merge or decline this pull request: it is not open or has conflicts.\"}}", null);
        else {
            if (call.group(2).equals("decline"))
                setPullState(pull, "closed");
            answer(exchange, 200, bitbucketPull(pullsOf(fullName, call.group(1)).get(0)), null);
        }
        return true;
    }

    /**
     * Azure DevOps Git's calls that act on a pull request and its head: the pull request (GET; PATCH, or POST with
     * X-HTTP-Method-Override: PATCH, its status completed, refused for a conflicting one, with the merge strategy and
     * transitionWorkItems, which closes work item 12, or abandoned), and a commit's statuses (GET, POST .../commits/SHA/statuses).
     */
    private static boolean azureAction(HttpExchange exchange, String path, String method) throws IOException {
        Matcher call = Pattern.compile("^/acme/([^/]+)/_apis/git/repositories/([^/]+)/(?:pullrequests/(\\d+)|commits/(\\w+)/statuses)$").matcher(path);
        if (!call.matches())
            return false;
        if ("PATCH".equals(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override")))
            method = "PATCH";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), pull = call.group(1) + "/" + call.group(2) + " " + call.group(3);
        String format = "{\"context\":{\"name\":\"%s\"},\"state\":\"%s\",\"description\":\"%s\",\"targetUrl\":\"%s\"}";
        String status = field(body, "status", ""), state = pullState(pull);
        if (call.group(4) != null && method.equals("POST"))
            answer(exchange, 201, setStatus("azure " + call.group(4), field(body, "name", "default"), body, "state", "description", "targetUrl", format), null);
        else if (call.group(4) != null)
            answer(exchange, 200, "{\"value\":[" + String.join(",", statuses("azure " + call.group(4), format)) + "]}", null);
        else if (state == null)
            answer(exchange, 404, "{\"message\":\"Not found\"}", null);
        else if (method.equals("PATCH") && (!state.equals("open") || status.equals("completed") && !merge(pull, field(body, "mergeStrategy", "noFastForward"))))
            answer(exchange, 409, "{\"message\":\"The pull request is not active or has conflicts.\"}", null);
        else {
            if (method.equals("PATCH") && status.equals("abandoned"))
                setPullState(pull, "closed");
            // Any completion with transitionWorkItems true closes work item 12, whichever work
            // items the pull request links.
            if (method.equals("PATCH") && status.equals("completed") && body.matches("(?s).*\"transitionWorkItems\"\\s*:\\s*true.*"))
                workItemState = "Closed";
            String[] fields = pullsOf(pull.split(" ")[0], call.group(3)).get(0);
            answer(exchange, 200, "{\"pullRequestId\":" + fields[1] + ",\"status\":\"" + (fields[3].equals("open") ? "active" : mergeMethods.containsKey(pull)
                ? "completed" : "abandoned") + "\",\"mergeStatus\":\"" + ("dirty".equals(mergeStates.get(pull)) ? "conflicts" : "succeeded")
                + "\",\"lastMergeSourceCommit\":{\"commitId\":\"" + fields[2] + "\"},\"reviewers\":[" + String.join(",", reviewers.getOrDefault(pull, List.of())
                .stream().map(login -> "{\"uniqueName\":\"" + login + "\"}").toList()) + "]" + (mergeMethods.containsKey(pull) ? ",\"completionOptions\":"
                + "{\"mergeStrategy\":\"" + mergeMethods.get(pull) + "\"}" : "") + "}", null);
        }
        return true;
    }

    /** The state of the pull request ("repository number"), null when there is none. */
    private static String pullState(String pull) {
        return pulls.stream().filter(p -> p.startsWith(pull + " ")).map(p -> p.split(" ")[3]).findFirst().orElse(null);
    }

    private static void setPullState(String pull, String state) {
        pulls.replaceAll(p -> p.startsWith(pull + " ") ? p.replaceFirst("^(\\S+ \\S+ \\S+ )\\S+", "$1" + state) : p);
    }

    /** The text of the JSON body's field, else the default. */
    private static String field(String body, String name, String otherwise) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return value.find() ? value.group(1) : otherwise;
    }

    /** The password of the request's basic authentication, null without one. */
    private static String password(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String credentials = new String(java.util.Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return credentials.substring(credentials.indexOf(':') + 1);
    }

    /** The files changed from one commit to another, each as { "added" | "removed" | "modified", path }. */
    private static List<String[]> changes(String from, String to) {
        java.util.Map<String, String> before = commits.get(from), after = commits.get(to);
        java.util.TreeSet<String> paths = new java.util.TreeSet<>(before.keySet());
        paths.addAll(after.keySet());
        List<String[]> files = new ArrayList<>();
        for (String file : paths)
            if (!after.containsKey(file) || !after.get(file).equals(before.get(file)))
                files.add(new String[] { !after.containsKey(file) ? "removed" : before.containsKey(file) ? "modified" : "added", file });
        return files;
    }

    /** The pull requests of the repository, each as { repository, number, sha, state, branch }: all, or the one with the number. */
    private static List<String[]> pullsOf(String repository, String number) {
        return pulls.stream().map(p -> p.split(" ")).filter(p -> p[0].equals(repository) && (number == null || p[1].equals(number))).toList();
    }

    /** A file's contents at a commit, or 404. */
    private static void raw(HttpExchange exchange, String commit, String file) throws IOException {
        if (commits.containsKey(commit) && commits.get(commit).containsKey(file))
            answer(exchange, 200, commits.get(commit).get(file), null);
        else
            answer(exchange, 404, "{\"message\":\"Not found\"}", null);
    }

    /**
     * Bitbucket Cloud's REST API (under /2.0, basic authentication as "bb-user" with the token): the repositories of
     * workspace "team", their hooks, pull requests (listed by a query on source branch and state), the diffstat of a pull
     * request from b1, the merge base of two commits and a file at a commit.
     */
    private static void bitbucket(HttpExchange exchange, String path, String query, String method) throws IOException {
        // Only basic authentication as bb-user passes; Bitbucket Cloud also accepts access tokens
        // as a bearer, which get 401 here.
        if (!("Basic " + java.util.Base64.getEncoder().encodeToString(("bb-user:" + TOKEN).getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"type\":\"error\",\"error\":{\"message\":\"Unauthorized\"}}", null);
            return;
        }
        Matcher repo = Pattern.compile("^/2\\.0/repositories(?:/([^/]+)(?:/([^/]+)(/.*)?)?)?$").matcher(path);
        if (!repo.matches() || repo.group(2) != null && !List.of(BITBUCKET_REPOSITORIES).contains(repo.group(1) + "/" + repo.group(2))) {
            answer(exchange, 404, "{\"type\":\"error\",\"error\":{\"message\":\"Repository not found\"}}", null);
            return;
        }
        if (repo.group(2) == null) {
            List<String> listed = java.util.Arrays.stream(BITBUCKET_REPOSITORIES).filter(r -> repo.group(1) == null || r.startsWith(repo.group(1) + "/"))
                .map(RepositoryHostServer::bitbucketRepository).toList();
            answer(exchange, 200, "{\"values\":[" + String.join(",", listed) + "]}", null);
            return;
        }
        String fullName = repo.group(1) + "/" + repo.group(2), rest = repo.group(3) == null ? "" : repo.group(3);
        Matcher hook = Pattern.compile("^/hooks(?:/(.+))?$").matcher(rest);
        Matcher mergeBase = Pattern.compile("^/merge-base/(\\w+)\\.\\.(\\w+)$").matcher(rest);
        Matcher pull = Pattern.compile("^/pullrequests(?:/(\\d+)(/diffstat)?)?$").matcher(rest);
        if (bitbucketAction(exchange, fullName, rest, method))
            return;
        if (rest.isEmpty())
            answer(exchange, 200, bitbucketRepository(fullName), null);
        else if (hook.matches())
            bitbucketHooks(exchange, fullName, hook.group(1), method);
        else if (mergeBase.matches() && HISTORY.contains(mergeBase.group(1)) && HISTORY.contains(mergeBase.group(2)))
            answer(exchange, 200, "{\"hash\":\"" + HISTORY.get(Math.min(HISTORY.indexOf(mergeBase.group(1)), HISTORY.indexOf(mergeBase.group(2)))) + "\"}", null);
        else if (rest.startsWith("/src/") && rest.indexOf('/', 5) > 0)
            raw(exchange, rest.substring(5, rest.indexOf('/', 5)), rest.substring(rest.indexOf('/', 5) + 1));
        else if (pull.matches() && pull.group(1) == null) {
            // Of the q filter only source.branch.name and state="OPEN" are read; any other clause
            // or state is ignored rather than applied.
            Matcher branch = Pattern.compile("source\\.branch\\.name=\"([^\"]+)\"").matcher(query == null ? "" : query);
            String state = query != null && query.contains("state=\"OPEN\"") ? "open" : null;
            List<String> listed = new ArrayList<>();
            for (String[] p : pullsOf(fullName, null))
                if ((!branch.find(0) || p[4].equals(branch.group(1))) && (state == null || p[3].equals(state)))
                    listed.add(bitbucketPull(p));
            answer(exchange, 200, "{\"values\":[" + String.join(",", listed) + "]}", null);
        } else if (pull.matches() && !pullsOf(fullName, pull.group(1)).isEmpty()) {
            String[] p = pullsOf(fullName, pull.group(1)).get(0);
            List<String> files = new ArrayList<>();
            for (String[] file : changes("b1", p[2]))
                files.add("{\"status\":\"" + ("dirty".equals(mergeStates.get(p[0] + " " + p[1])) && file[0].equals("modified") ? "merge conflict" : file[0]) + "\",\"old\":" + (file[0].equals("added") ? "null" : "{\"path\":\"" + file[1] + "\"}")
                    + ",\"new\":" + (file[0].equals("removed") ? "null" : "{\"path\":\"" + file[1] + "\"}") + "}");
            answer(exchange, 200, pull.group(2) == null ? bitbucketPull(p) : "{\"values\":[" + String.join(",", files) + "]}", null);
        } else
            answer(exchange, 404, "{\"type\":\"error\",\"error\":{\"message\":\"Not found\"}}", null);
    }

    /** A Bitbucket repository's hooks: listed, added (POST) or replaced (PUT to the uuid). */
    private static void bitbucketHooks(HttpExchange exchange, String fullName, String uuid, String method) throws IOException {
        if (method.equals("GET")) {
            List<String> listed = hooks.stream().map(h -> h.split(" ")).filter(h -> h[1].equals(fullName))
                .map(h -> "{\"uuid\":\"{" + h[0] + "}\",\"url\":\"" + h[2] + "\",\"active\":true}").toList();
            answer(exchange, 200, "{\"values\":[" + String.join(",", listed) + "]}", null);
            return;
        }
        Matcher url = HOOK_URL.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Hook uuids are the shared hook counter in braces, e.g. {3}, where Bitbucket Cloud gives
        // real UUIDs.
        String id = uuid == null ? String.valueOf(nextHookId) : uuid.replaceAll("[{}]", "");
        if (!url.find() || uuid != null && !hooks.removeIf(h -> h.startsWith(id + " " + fullName + " "))) {
            answer(exchange, 400, "{\"type\":\"error\",\"error\":{\"message\":\"No such hook or no url\"}}", null);
            return;
        }
        nextHookId += uuid == null ? 1 : 0;
        hooks.add(id + " " + fullName + " " + url.group(1));
        answer(exchange, uuid == null ? 201 : 200, "{\"uuid\":\"{" + id + "}\",\"url\":\"" + url.group(1) + "\"}", null);
    }

    private static String bitbucketRepository(String fullName) {
        return "{\"full_name\":\"" + fullName + "\",\"mainbranch\":{\"name\":\"main\"},\"links\":{\"html\":{\"href\":\"" + base + "/" + fullName
            + "\"},\"clone\":[{\"name\":\"https\",\"href\":\"" + base + "/" + fullName + ".git\"}]}}";
    }

    private static String bitbucketPull(String[] pull) {
        String merged = mergeMethods.get(pull[0] + " " + pull[1]);
        return "{\"id\":" + pull[1] + ",\"title\":\"Pull " + pull[1] + "\",\"state\":\"" + (pull[3].equals("open") ? "OPEN" : "closed".equals(pull[3]) && merged == null ? "DECLINED" : "MERGED")
            + "\",\"reviewers\":[" + String.join(",", reviewers.getOrDefault(pull[0] + " " + pull[1], List.of()).stream().map(login -> "{\"nickname\":\"" + login + "\"}").toList())
            + "]" + (merged == null ? "" : ",\"merge_method\":\"" + merged + "\"") + ",\"author\":{\"nickname\":\"octo\"},\"source\":{\"branch\":{\"name\":\"" + pull[4] + "\"},\"commit\":{\"hash\":\"" + pull[2]
            + "\"}},\"destination\":{\"branch\":{\"name\":\"main\"},\"commit\":{\"hash\":\"b1\"}},\"links\":{\"html\":{\"href\":\"" + base + "/" + pull[0]
            + "/pull-requests/" + pull[1] + "\"}}}";
    }

    /**
     * Azure DevOps Git of organization "acme" (basic authentication with the token as password), whose projects and
     * repositories are REPOSITORIES' "project/name": the projects, the repositories, service hook subscriptions, and of a
     * repository its pull requests (found by source branch), their iterations (one per commit after b1) and each one's
     * changes from b1, their work items (12), and a file at a commit.
     */
    private static void azure(HttpExchange exchange, String path, String query, String method) throws IOException {
        Matcher repo = Pattern.compile("^/acme/([^/]+)/_apis/git/repositories/([^/]+)(/.*)?$").matcher(path);
        String fullName = repo.matches() ? repo.group(1) + "/" + repo.group(2) : "", rest = repo.matches() && repo.group(3) != null ? repo.group(3).toLowerCase() : "";
        Matcher pull = Pattern.compile("^/pullrequests/(\\d+)/(iterations|workitems)(?:/(\\d+)/changes)?$").matcher(rest);
        Matcher file = Pattern.compile("(?:^|&)path=/([^&]+).*versionDescriptor\\.version=(\\w+)").matcher(query);
        if (path.equals("/acme/_apis/projects"))
            answer(exchange, 200, "{\"value\":[" + String.join(",", java.util.Arrays.stream(REPOSITORIES).map(r -> r.split("/")[0]).distinct()
                .map(p -> "{\"id\":\"" + azureId(p) + "\",\"name\":\"" + p + "\"}").toList()) + "]}", null);
        else if (path.equals("/acme/_apis/git/repositories"))
            answer(exchange, 200, "{\"value\":[" + String.join(",", java.util.Arrays.stream(REPOSITORIES).map(RepositoryHostServer::azureRepository).toList()) + "]}", null);
        else if (path.equals("/acme/_apis/hooks/subscriptions") && method.equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher url = HOOK_URL.matcher(body), event = Pattern.compile("\"eventType\":\"([^\"]+)\"").matcher(body);
            Matcher repository = Pattern.compile("\"repository\":\"([^\"]+)\"").matcher(body);
            if (!url.find() || !event.find() || !repository.find()) {
                answer(exchange, 400, "{\"message\":\"eventType, repository and url are required\"}", null);
                return;
            }
            hooks.add(nextHookId + " " + repository.group(1) + " " + url.group(1) + " " + event.group(1));
            answer(exchange, 200, "{\"id\":\"" + nextHookId++ + "\"}", null);
        } else if (path.equals("/acme/_apis/hooks/subscriptions"))
            answer(exchange, 200, "{\"value\":[" + String.join(",", hooks.stream().map(h -> h.split(" ")).filter(h -> h.length == 4)
                .map(h -> "{\"id\":\"" + h[0] + "\",\"eventType\":\"" + h[3] + "\",\"publisherInputs\":{\"repository\":\"" + h[1]
                    + "\"},\"consumerInputs\":{\"url\":\"" + h[2] + "\"}}").toList()) + "]}", null);
        else if (!List.of(REPOSITORIES).contains(fullName))
            answer(exchange, 404, "{\"message\":\"Not found\"}", null);
        else if (rest.isEmpty())
            answer(exchange, 200, azureRepository(fullName), null);
        else if (rest.equals("/items") && file.find())
            raw(exchange, file.group(2), file.group(1));
        else if (rest.equals("/pullrequests")) {
            String source = query.replaceFirst("^(?:.*&)?searchCriteria\\.sourceRefName=refs/heads/([^&]*).*$", "$1");
            answer(exchange, 200, "{\"value\":[" + String.join(",", pullsOf(fullName, null).stream().filter(p -> p[3].equals("open") && p[4].equals(source))
                .map(p -> "{\"pullRequestId\":" + p[1] + ",\"title\":\"Pull " + p[1] + "\",\"status\":\"active\",\"sourceRefName\":\"refs/heads/" + p[4]
                    + "\",\"targetRefName\":\"refs/heads/main\",\"createdBy\":{\"uniqueName\":\"octo\"}}").toList()) + "]}", null);
        } else if (pull.matches() && !pullsOf(fullName, pull.group(1)).isEmpty()) {
            int head = HISTORY.indexOf(pullsOf(fullName, pull.group(1)).get(0)[2]);
            List<String> listed = new ArrayList<>();
            if (pull.group(2).equals("workitems"))
                listed.add("{\"id\":\"12\",\"url\":\"" + base + "/acme/_apis/wit/workitems/12\"}");
            else if (pull.group(3) == null)
                for (int i = 1; i <= head; i++)
                    listed.add("{\"id\":" + i + ",\"sourceRefCommit\":{\"commitId\":\"" + HISTORY.get(i) + "\"},\"commonRefCommit\":{\"commitId\":\"b1\"}}");
            else if (Integer.parseInt(pull.group(3)) > 0 && Integer.parseInt(pull.group(3)) <= head)
                for (String[] change : changes("b1", HISTORY.get(Integer.parseInt(pull.group(3)))))
                    listed.add("{\"item\":{\"path\":\"/" + change[1] + "\"},\"changeType\":\"" + change[0].replace("removed", "delete").replace("modified", "edit")
                        .replace("added", "add") + "\"}");
            answer(exchange, 200, "{\"" + (pull.group(3) == null ? "value" : "changeEntries") + "\":[" + String.join(",", listed) + "]}", null);
        } else
            answer(exchange, 404, "{\"message\":\"Not found\"}", null);
    }

    /** The id Azure DevOps gives the project or repository of the name. */
    private static String azureId(String name) {
        // Name-based UUIDs come out the same on every run, where Azure DevOps assigns ids when the
        // item is created.
        return java.util.UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String azureRepository(String fullName) {
        String project = fullName.split("/")[0], name = fullName.split("/")[1];
        return "{\"id\":\"" + azureId(fullName) + "\",\"name\":\"" + name + "\",\"project\":{\"id\":\"" + azureId(project) + "\",\"name\":\"" + project
            + "\"},\"defaultBranch\":\"refs/heads/main\",\"url\":\"" + base + "/acme/" + project + "/_apis/git/repositories/" + name + "\",\"remoteUrl\":\""
            + base + "/acme/" + project + "/_git/" + name + "\",\"webUrl\":\"" + base + "/acme/" + project + "/_git/" + name + "\"}";
    }

    private static String project(String[] project) {
        return "{\"key\":\"" + project[0] + "\",\"name\":\"" + project[1] + "\"}";
    }

    /** The projects named in projectKeys (all for none) with their issue types and fields. */
    private static String createMeta(String query) {
        Matcher keys = Pattern.compile("projectKeys=([^&]*)").matcher(query == null ? "" : query);
        List<String> wanted = keys.find() && !keys.group(1).isEmpty()
            ? List.of(java.net.URLDecoder.decode(keys.group(1), StandardCharsets.UTF_8).split(",")) : List.of();
        List<String> projects = new ArrayList<>();
        for (String[] project : PROJECTS)
            if (wanted.isEmpty() || wanted.contains(project[0])) {
                List<String> types = new ArrayList<>();
                ISSUE_TYPE_FIELDS.forEach((type, fields) -> types.add("{\"name\":\"" + type + "\",\"fields\":{" + fields + "}}"));
                projects.add(project(project).replaceAll("}$", ",\"issuetypes\":[" + String.join(",", types) + "]}"));
            }
        return "{\"projects\":[" + String.join(",", projects) + "]}";
    }

    /** Creates the issue the body's fields describe under the project's next key, or answers 400 as Jira does. */
    private static void createIssue(HttpExchange exchange, String body) throws IOException {
        Matcher project = Pattern.compile("\"project\"\\s*:\\s*\\{\\s*\"key\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        Matcher type = Pattern.compile("\"issuetype\"\\s*:\\s*\\{\\s*\"name\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        Matcher summary = Pattern.compile("\"summary\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"").matcher(body);
        String error = !project.find() || java.util.Arrays.stream(PROJECTS).noneMatch(p -> p[0].equals(project.group(1))) ? "valid project is required"
            : !type.find() || !ISSUE_TYPE_FIELDS.containsKey(type.group(1)) ? "valid issue type is required"
            : !summary.find() ? "You must specify a summary of the issue."
            : type.group(1).equals("Bug") && !Pattern.compile("\"priority\"\\s*:\\s*\\{\\s*\"id\"\\s*:\\s*\"[13]\"").matcher(body).find() ? "Priority is required."
            : null;
        if (error != null) {
            answer(exchange, 400, "{\"errorMessages\":[\"" + error + "\"]}", null);
            return;
        }
        // One counter serves all projects, so after ACME-8 a new WID issue becomes WID-9; Jira
        // numbers each project's issues on their own.
        String key = project.group(1) + "-" + nextIssueNumber++;
        issues.put(key, new String[] { summary.group(1), "Open" });
        answer(exchange, 201, "{\"key\":\"" + key + "\",\"self\":\"" + base + "/rest/api/2/issue/" + key + "\"}", null);
    }

    /**
     * GitLab (under /api/v4): the projects (one per page, Link: rel="next") of the member or of a group, a project
     * ("projects/<url-encoded path>"), its hooks, its merge requests (the pull requests, iid = number), their changes
     * and a file at a commit.
     */
    private static void gitLab(HttpExchange exchange, String method) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/api/v4".length());
        Matcher list = Pattern.compile("^/(?:projects|groups/([^/]+)/projects)$").matcher(path);
        if (list.matches() && method.equals("GET")) {
            String group = list.group(1) == null ? "" : java.net.URLDecoder.decode(list.group(1), StandardCharsets.UTF_8) + "/";
            List<String> listed = List.of(REPOSITORIES).stream().filter(name -> name.startsWith(group)).toList();
            int page = param(exchange, "page") == null ? 1 : Integer.parseInt(param(exchange, "page"));
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery().replaceAll("(^|&)page=\\d+", "");
            if (listed.isEmpty())
                answer(exchange, 404, "{\"message\":\"404 Group Not Found\"}", null);
            else
                answer(exchange, 200, page > listed.size() ? "[]" : "[" + gitLabProject(listed.get(page - 1)) + "]",
                    page < listed.size() ? "<" + base + "/api/v4" + path + "?" + query + "&page=" + (page + 1) + ">; rel=\"next\"" : null);
            return;
        }
        Matcher project = Pattern.compile("^/projects/([^/]+)(?:/(hooks|merge_requests|repository/files)(?:/([^/]+))?(/changes)?)?$").matcher(path);
        String name = project.matches() ? java.net.URLDecoder.decode(project.group(1), StandardCharsets.UTF_8) : "";
        String part = project.matches() && project.group(2) != null ? project.group(2) : "";
        String id = project.matches() && project.group(3) != null ? java.net.URLDecoder.decode(project.group(3), StandardCharsets.UTF_8) : null;
        String[] pull = pullsOf(name).stream().filter(p -> p[1].equals(id)).findFirst().orElse(null);
        String ref = param(exchange, "ref");
        if (!List.of(REPOSITORIES).contains(name))
            answer(exchange, 404, "{\"message\":\"404 Project Not Found\"}", null);
        else if (part.isEmpty() && method.equals("GET"))
            answer(exchange, 200, gitLabProject(name), null);
        else if (part.equals("hooks"))
            hook(exchange, method, "gitlab:" + name, id, false);
        else if (part.equals("merge_requests") && id == null && method.equals("GET"))
            answer(exchange, 200, "[" + String.join(",", pullsOf(name).stream().filter(p -> !"opened".equals(param(exchange, "state")) || p[3].equals("open"))
                .filter(p -> param(exchange, "source_branch") == null || param(exchange, "source_branch").equals(branchOf(p)))
                .map(p -> gitLabMergeRequest(p, "")).toList()) + "]", null);
        else if (part.equals("merge_requests") && project.group(4) != null && pull != null && commits.containsKey(pull[2])) {
            List<String> changes = new ArrayList<>();
            changed("b1", pull[2]).forEach((file, status) -> changes.add("{\"old_path\":\"" + file + "\",\"new_path\":\"" + file + "\",\"new_file\":"
                + status.equals("added") + ",\"renamed_file\":false,\"deleted_file\":" + status.equals("removed") + "}"));
            answer(exchange, 200, gitLabMergeRequest(pull, ",\"diff_refs\":{\"base_sha\":\"b1\",\"start_sha\":\"b1\",\"head_sha\":\"" + pull[2]
                + "\"},\"changes\":[" + String.join(",", changes) + "]"), null);
        }
        else if (part.equals("repository/files") && id != null && commits.containsKey(ref) && commits.get(ref).containsKey(id))
            answer(exchange, 200, "{\"file_path\":\"" + id + "\",\"ref\":\"" + ref + "\",\"encoding\":\"base64\",\"content\":\""
                + java.util.Base64.getEncoder().encodeToString(commits.get(ref).get(id).getBytes(StandardCharsets.UTF_8)) + "\"}", null);
        else
            answer(exchange, 404, "{\"message\":\"404 Not Found\"}", null);
    }

    private static String gitLabProject(String name) {
        return "{\"id\":" + (List.of(REPOSITORIES).indexOf(name) + 1) + ",\"path_with_namespace\":\"" + name + "\",\"web_url\":\"" + base + "/" + name
            + "\",\"http_url_to_repo\":\"" + base + "/" + name + ".git\",\"default_branch\":\"main\"}";
    }

    /** The pull request as a GitLab merge request, with the more fields given (JSON members, each led by a comma). */
    private static String gitLabMergeRequest(String[] pull, String more) {
        return "{\"iid\":" + pull[1] + ",\"title\":\"Pull " + pull[1] + "\",\"state\":\"" + (pull[3].equals("open") ? "opened" : "closed")
            + "\",\"web_url\":\"" + base + "/" + pull[0] + "/-/merge_requests/" + pull[1] + "\",\"source_branch\":\"" + branchOf(pull)
            + "\",\"target_branch\":\"main\",\"sha\":\"" + pull[2] + "\"" + more + "}";
    }

    /**
     * Bitbucket Server (under /rest/api/1.0, user "bb-user" with the token as password, or the token as bearer): the
     * repositories (one per page), a repository ("projects/KEY/repos/slug", the key in capitals), its default branch,
     * webhooks, pull requests, their changes and a file's raw content at a commit.
     */
    private static void bitbucketServer(HttpExchange exchange, String method) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath().substring("/rest/api/1.0".length());
        Matcher repo = Pattern.compile("^/projects/([^/]+)/repos/([^/]+)(?:/(webhooks|pull-requests|raw|default-branch)(?:/([^/]+(?:/[^/]+)*?))?(/changes)?)?$")
            .matcher(path);
        String name = repo.matches() ? repo.group(1).toLowerCase(java.util.Locale.ROOT) + "/" + repo.group(2) : "";
        String part = repo.matches() && repo.group(3) != null ? repo.group(3) : "";
        String id = repo.matches() ? repo.group(4) : null;
        String[] pull = pullsOf(name).stream().filter(p -> p[1].equals(id)).findFirst().orElse(null);
        String at = param(exchange, "at");
        if (!("Basic " + java.util.Base64.getEncoder().encodeToString(("bb-user:" + TOKEN).getBytes(StandardCharsets.UTF_8))).equals(authorization)
            && !("Bearer " + TOKEN).equals(authorization))
            answer(exchange, 401, "{\"errors\":[{\"message\":\"Authentication failed. Please check your credentials and try again.\"}]}", null);
        else if (path.equals("/repos") && method.equals("GET")) {
            // One repository per page from start, with any limit ignored; Bitbucket Server gives
            // 25 per page by default.
            int start = param(exchange, "start") == null ? 0 : Integer.parseInt(param(exchange, "start"));
            answer(exchange, 200, "{\"values\":[" + (start < REPOSITORIES.length ? bitbucketServerRepository(REPOSITORIES[start]) : "") + "],\"start\":" + start
                + ",\"size\":" + (start < REPOSITORIES.length ? 1 : 0) + ",\"isLastPage\":" + (start + 1 >= REPOSITORIES.length) + ",\"nextPageStart\":" + (start + 1) + "}", null);
        }
        else if (!List.of(REPOSITORIES).contains(name))
            answer(exchange, 404, "{\"errors\":[{\"message\":\"Repository " + path + " does not exist.\"}]}", null);
        else if (part.isEmpty() && method.equals("GET"))
            answer(exchange, 200, bitbucketServerRepository(name), null);
        else if (part.equals("default-branch"))
            answer(exchange, 200, "{\"id\":\"refs/heads/main\",\"displayId\":\"main\"}", null);
        else if (part.equals("webhooks"))
            hook(exchange, method, "bitbucket-server:" + name, id, true);
        else if (part.equals("pull-requests") && id == null)
            answer(exchange, 200, page(pullsOf(name).stream().filter(p -> !"OPEN".equals(param(exchange, "state")) || p[3].equals("open"))
                .filter(p -> at == null || at.equals("refs/heads/" + branchOf(p))).map(RepositoryHostServer::bitbucketServerPull).toList()), null);
        else if (part.equals("pull-requests") && pull != null && repo.group(5) == null)
            answer(exchange, 200, bitbucketServerPull(pull), null);
        else if (part.equals("pull-requests") && pull != null && commits.containsKey(pull[2])) {
            List<String> changes = new ArrayList<>();
            changed("b1", pull[2]).forEach((file, status) -> changes.add("{\"path\":{\"toString\":\"" + file + "\"},\"type\":\""
                + (status.equals("added") ? "ADD" : status.equals("removed") ? "DELETE" : "MODIFY") + "\"}"));
            answer(exchange, 200, page(changes).replaceFirst("^\\{", "{\"fromHash\":\"b1\",\"toHash\":\"" + pull[2] + "\","), null);
        }
        else if (part.equals("raw") && id != null && commits.containsKey(at) && commits.get(at).containsKey(id))
            answer(exchange, 200, commits.get(at).get(id), null);
        else
            answer(exchange, 404, "{\"errors\":[{\"message\":\"Not found\"}]}", null);
    }

    private static String bitbucketServerRepository(String name) {
        String[] keyAndSlug = name.split("/");
        return "{\"slug\":\"" + keyAndSlug[1] + "\",\"name\":\"" + keyAndSlug[1] + "\",\"project\":{\"key\":\"" + keyAndSlug[0].toUpperCase(java.util.Locale.ROOT)
            + "\"},\"links\":{\"self\":[{\"href\":\"" + bitbucketServerUrl(name) + "/browse\"}],\"clone\":[{\"name\":\"http\",\"href\":\"" + base + "/scm/"
            + name + ".git\"}]}}";
    }

    private static String bitbucketServerUrl(String name) {
        return base + "/projects/" + name.split("/")[0].toUpperCase(java.util.Locale.ROOT) + "/repos/" + name.split("/")[1];
    }

    private static String bitbucketServerPull(String[] pull) {
        String branch = branchOf(pull);
        // version is always 0, and merge and decline never check it; Bitbucket Server raises it
        // with each update and refuses a stale version with 409.
        return "{\"id\":" + pull[1] + ",\"title\":\"Pull " + pull[1] + "\",\"state\":\"" + (pull[3].equals("open") ? "OPEN"
            : mergeMethods.containsKey(pull[0] + " " + pull[1]) ? "MERGED" : "DECLINED") + "\",\"version\":0,\"reviewers\":["
            + String.join(",", reviewers.getOrDefault(pull[0] + " " + pull[1], List.of()).stream().map(login -> "{\"user\":{\"name\":\"" + login + "\"}}").toList()) + "]"
            + ",\"fromRef\":{\"id\":\"refs/heads/" + branch + "\",\"displayId\":\"" + branch + "\",\"latestCommit\":\"" + pull[2]
            + "\"},\"toRef\":{\"id\":\"refs/heads/main\",\"displayId\":\"main\",\"latestCommit\":\"b1\",\"repository\":" + bitbucketServerRepository(pull[0])
            + "},\"links\":{\"self\":[{\"href\":\"" + bitbucketServerUrl(pull[0]) + "/pull-requests/" + pull[1] + "\"}]}}";
    }

    /** Bitbucket Server's page of the values, the only and last one. */
    private static String page(List<String> values) {
        // Always a single last page holding every value, with start and limit ignored.
        return "{\"values\":[" + String.join(",", values) + "],\"start\":0,\"size\":" + values.size() + ",\"isLastPage\":true}";
    }

    /**
     * The webhooks of the repository ("host:name"): listed (GET; as a page of Bitbucket Server's when paged), a new one
     * (POST) or one pointed at another URL (PUT with its id).
     */
    private static void hook(HttpExchange exchange, String method, String repository, String id, boolean paged) throws IOException {
        if (method.equals("GET") && id == null) {
            List<String> listed = new ArrayList<>();
            for (String hook : hooks)
                if (hook.split(" ")[1].equals(repository))
                    listed.add("{\"id\":" + hook.split(" ")[0] + ",\"url\":\"" + hook.split(" ")[2] + "\"}");
            answer(exchange, 200, paged ? page(listed) : "[" + String.join(",", listed) + "]", null);
            return;
        }
        Matcher url = HOOK_URL.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!(method.equals("POST") && id == null || method.equals("PUT") && hooks.stream().anyMatch(h -> h.startsWith(id + " " + repository + " "))))
            answer(exchange, 404, "{\"message\":\"Not Found\"}", null);
        else if (!url.find())
            answer(exchange, 400, "{\"message\":\"url is missing\"}", null);
        else {
            String hookId = id != null ? id : String.valueOf(nextHookId++);
            hooks.removeIf(h -> h.startsWith(hookId + " "));
            hooks.add(hookId + " " + repository + " " + url.group(1));
            answer(exchange, id == null ? 201 : 200, "{\"id\":" + hookId + ",\"url\":\"" + url.group(1) + "\"}", null);
        }
    }

    /** The pull requests of the repository, split into their fields. */
    private static List<String[]> pullsOf(String repository) {
        return pulls.stream().map(p -> p.split(" ")).filter(p -> p[0].equals(repository)).toList();
    }

    private static String branchOf(String[] pull) {
        return pull.length > 4 ? pull[4] : "";
    }

    /** The files that commit head changes against commit from, by path: "added", "modified" or "removed". */
    private static java.util.Map<String, String> changed(String from, String head) {
        java.util.Map<String, String> before = commits.get(from), after = commits.get(head), files = new java.util.TreeMap<>();
        java.util.TreeSet<String> paths = new java.util.TreeSet<>(before.keySet());
        paths.addAll(after.keySet());
        for (String file : paths)
            if (!after.containsKey(file))
                files.put(file, "removed");
            else if (!after.get(file).equals(before.get(file)))
                files.put(file, before.containsKey(file) ? "modified" : "added");
        return files;
    }

    /** The value of the query's parameter, decoded; null when it has none. */
    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith(name + "="))
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    private static String repository(String fullName) {
        return "{\"full_name\":\"" + fullName + "\",\"html_url\":\"" + base + "/" + fullName + "\",\"clone_url\":\"" + base + "/" + fullName
            + ".git\",\"default_branch\":\"main\"}";
    }

    private static void answer(HttpExchange exchange, int status, String body, String link) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every answer is labelled application/json, including the raw file contents of
        // Bitbucket's src and raw calls, which those hosts send with the file's own type.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (link != null)
            exchange.getResponseHeaders().set("Link", link);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        exchange.close();
    }
}
