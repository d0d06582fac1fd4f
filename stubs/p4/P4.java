// STAND-IN, not the real thing: the Perforce command line "p4" together with the server it would
// talk to, for trying the review server's Perforce configuration where no Perforce can be had. It
// answers the commands that the review server runs, in p4's tagged form (-ztag): login (password on
// standard input), info, describe -s [-S] N, print -q PATH#REV | PATH@=N, files PATH#REV,
// fstat [-Ro] [-e N] PATH, changes [-s STATUS] [-c CLIENT], protects -m [-u USER] [-h HOST] [PATH];
// global options -p PORT, -u USER, -c CLIENT (else P4PORT, P4USER, P4CLIENT). Its depot is the
// folder that P4ROOT names:
//   port           the address it answers at (e.g. localhost:1666); p4 -p with another one is refused
//                  as p4 refuses a server it can't reach
//   users          optional, lines "user password": these users must log in first
//   protect        optional protections table, lines "mode user name host path" (name and host may be
//                  "*", a path may end in "...", a leading "-" excludes); without it everyone is super
//   clients/NAME   optional, the root folder of workspace NAME: //depot/a.txt is ROOT/depot/a.txt there
//   changes/N/     change N: "change" (lines user, client, time, status, a blank line, the description),
//                  "files" (lines "path rev action"), content/PATH (as submitted, or as shelved)
// Changes are made with its own commands (not p4's): the description comes from a file, each file
// from a local file (empty: the change deletes it); a shelved change stays pending with its files
// opened in the client at the revision they had:
//   P4ROOT=DIR stubs/p4/p4 -p PORT -u USER [-c CLIENT] submit-files|shelve-files DESCFILE //depot/PATH=LOCALFILE...
// Run it as stubs/p4/p4 (or java stubs/p4/P4.java), with P4ROOT in the environment.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Plays both the p4 client and its server in one short-lived process with no network. Each call
 * rereads the folder P4ROOT names, prints tagged records and exits, so nothing carries over
 * between calls except what those files hold.
 */
public class P4 {
    static final List<String> LEVELS = List.of("none", "list", "read", "branch", "open", "write", "review", "admin", "owner", "super");
    static Path root;
    static String port = System.getenv("P4PORT"), user = System.getenv("P4USER"), client = System.getenv("P4CLIENT");

    public static void main(String[] args) throws IOException {
        int i = 0;
        for (; i < args.length && args[i].startsWith("-"); i++)
            switch (args[i]) {
                case "-p" -> port = args[++i];
                case "-u" -> user = args[++i];
                case "-c" -> client = args[++i];
                // -ztag is accepted and ignored, so output is always in tagged form; p4 without
                // -ztag prints its plain form instead.
                case "-ztag" -> { }
                default -> fail("Usage error: unknown global option " + args[i]);
            }
        if (user == null)
            user = System.getProperty("user.name");
        if (System.getenv("P4ROOT") == null)
            fail("P4ROOT is not set: it names the folder of the stand-in's depot.");
        root = Path.of(System.getenv("P4ROOT"));
        // Reaching the server is only a comparison with the port file, where p4 opens a TCP
        // connection to the address.
        if (port == null || !Files.exists(root.resolve("port")) || !port.equals(Files.readString(root.resolve("port")).trim()))
            fail("Perforce client error:\n\tConnect to server failed; check $P4PORT.\n\tTCP connect to " + port + " failed.\n\tconnect: "
                    + port + ": Connection refused");
        if (i == args.length)
            fail("Usage error: no command");
        List<String> rest = List.of(args).subList(i + 1, args.length);
        Map<String, String> passwords = pairs(root.resolve("users"));
        List<String> tickets = lines(root.resolve("tickets"));
        if (args[i].equals("login")) {
            System.out.print("Enter password: ");
            if (!passwords.containsKey(user))
                System.out.println("'login' not necessary, no password set for this user.");
            else if (!passwords.get(user).equals(new BufferedReader(new InputStreamReader(System.in)).readLine()))
                fail("Password invalid.");
            else {
                // A ticket here is just the user's name in the tickets file and never expires,
                // whereas p4 tickets run out after a timeout.
                tickets.add(user);
                Files.write(root.resolve("tickets"), tickets);
                System.out.println("User " + user + " logged in.");
            }
            return;
        }
        if (passwords.containsKey(user) && !tickets.contains(user))
            fail("Perforce password (P4PASSWD) invalid or unset.");
        switch (args[i]) {
            case "info" -> info();
            case "describe" -> describe(rest);
            case "print" -> print(rest);
            case "files" -> files(rest);
            case "fstat" -> fstat(rest);
            case "changes" -> changes(rest);
            case "protects" -> protects(rest);
            case "submit-files", "shelve-files" -> record(args[i].startsWith("submit"), rest);
            default -> fail("Unknown command.  Try 'p4 help' for info.");
        }
    }

    static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }

    static List<String> lines(Path file) throws IOException {
        return Files.exists(file) ? new ArrayList<>(Files.readAllLines(file)) : new ArrayList<>();
    }

    /** The lines "key value" of the file, in order. */
    static Map<String, String> pairs(Path file) throws IOException {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String line : lines(file))
            if (!line.isBlank())
                pairs.put(line.split(" ", 2)[0], line.contains(" ") ? line.split(" ", 2)[1] : "");
        return pairs;
    }

    /** Prints one record of tagged output: a line "... name value" a field, then a blank line. */
    static void print(Map<String, String> record) {
        record.forEach((name, value) -> System.out.println("... " + name + " " + value));
        System.out.println();
    }

    /** The value after the option in the arguments; null without it. */
    static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        return at < 0 || at + 1 >= args.size() ? null : args.get(at + 1);
    }

    static Path change(int number) {
        return root.resolve("changes").resolve(String.valueOf(number));
    }

    /** The changes by number: the header fields of each and "desc". */
    static TreeMap<Integer, Map<String, String>> changes() throws IOException {
        TreeMap<Integer, Map<String, String>> changes = new TreeMap<>();
        if (Files.isDirectory(root.resolve("changes")))
            try (var folders = Files.list(root.resolve("changes"))) {
                for (Path folder : (Iterable<Path>) folders::iterator) {
                    String[] text = Files.readString(folder.resolve("change")).split("\n\n", 2);
                    Map<String, String> change = new LinkedHashMap<>();
                    change.put("change", folder.getFileName().toString());
                    for (String line : text[0].split("\n"))
                        change.put(line.split(" ", 2)[0], line.split(" ", 2)[1]);
                    String status = change.remove("status");
                    change.put("desc", text.length > 1 ? text[1] : "\n");
                    change.put("status", status);
                    changes.put(Integer.valueOf(change.get("change")), change);
                }
            }
        return changes;
    }

    /** The files of the change: each as {path, rev, action}. */
    static List<String[]> files(int change) throws IOException {
        List<String[]> files = new ArrayList<>();
        for (String line : lines(change(change).resolve("files")))
            files.add(line.split(" "));
        return files;
    }

    /** The submitted revisions of the path: each as {rev, action, change, time}, the head last. */
    static List<String[]> revisions(String path) throws IOException {
        List<String[]> revisions = new ArrayList<>();
        for (Map<String, String> change : changes().values())
            if (change.get("status").equals("submitted"))
                for (String[] file : files(Integer.parseInt(change.get("change"))))
                    if (file[0].equals(path))
                        revisions.add(new String[] { file[1], file[2], change.get("change"), change.get("time") });
        revisions.sort((a, b) -> Integer.parseInt(a[0]) - Integer.parseInt(b[0]));
        return revisions;
    }

    static String[] revision(String path, String rev) throws IOException {
        List<String[]> revisions = revisions(path);
        for (String[] revision : revisions)
            if (revision[0].equals(rev) || rev.equals("head") && revision == revisions.get(revisions.size() - 1))
                return revision;
        return null;
    }

    static void info() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("userName", user);
        info.put("clientName", client == null ? "*unknown*" : client);
        info.put("serverAddress", port);
        info.put("serverRoot", root.toAbsolutePath().toString());
        // A fixed version string, where p4 info reports the server's own version.
        info.put("serverVersion", "P4D/STAND-IN/1 (not the real server)");
        print(info);
    }

    static void describe(List<String> args) throws IOException {
        String number = args.get(args.size() - 1);
        Map<String, String> change = number.matches("\\d+") ? changes().get(Integer.valueOf(number)) : null;
        if (change == null)
            fail("Change " + number + " unknown.");
        Map<String, String> record = new LinkedHashMap<>(change);
        record.put("changeType", "public");
        if (change.get("status").equals("pending") && args.contains("-S"))
            record.put("shelved", "");
        int i = 0;
        for (String[] file : files(Integer.parseInt(number))) {
            record.put("depotFile" + i, file[0]);
            record.put("action" + i, file[2]);
            record.put("type" + i, "text");
            record.put("rev" + i++, file[1]);
        }
        print(record);
    }

    /** Prints the content of PATH#REV (#head or none: the head) or PATH@=N (as shelved in change N); none of a deleted revision. */
    static void print(List<String> args) throws IOException {
        // Only #REV, #head and @=N are understood; a spec such as @CHANGE or @label, which p4
        // accepts, gives "no such file(s)" here. The -q flag is ignored: no header line is ever
        // printed, whereas p4 prints one without -q.
        String spec = args.get(args.size() - 1), path = spec.replaceAll("[#@].*", ""), at = spec.substring(path.length());
        String[] file = null;
        if (at.startsWith("@=")) {
            Map<String, String> change = at.substring(2).matches("\\d+") ? changes().get(Integer.valueOf(at.substring(2))) : null;
            for (String[] shelved : change != null && change.get("status").equals("pending") ? files(Integer.parseInt(at.substring(2))) : List.<String[]>of())
                if (shelved[0].equals(path))
                    file = new String[] { shelved[1], shelved[2], at.substring(2) };
        } else if (!at.startsWith("@"))
            file = revision(path, at.isEmpty() ? "head" : at.substring(1));
        if (file == null)
            fail(spec + " - no such file(s).");
        if (!file[1].contains("delete"))
            System.out.write(Files.readAllBytes(change(Integer.parseInt(file[2])).resolve("content").resolve(path.substring(2))));
        System.out.flush();
    }

    static void files(List<String> args) throws IOException {
        // Takes one literal path, so a "..." wildcard matches nothing, unlike p4 files.
        String spec = args.get(args.size() - 1), path = spec.replaceAll("#.*", "");
        String[] revision = revision(path, spec.contains("#") ? spec.substring(path.length() + 1) : "head");
        if (revision == null)
            fail(spec + " - no such file(s).");
        Map<String, String> record = new LinkedHashMap<>();
        record.put("depotFile", path);
        record.put("rev", revision[0]);
        record.put("change", revision[2]);
        record.put("action", revision[1]);
        record.put("type", "text");
        record.put("time", revision[3]);
        print(record);
    }

    /** The files of the depot and those opened in the client's pending changes below the path (local or depot, "..." below). */
    static void fstat(List<String> args) throws IOException {
        String spec = args.get(args.size() - 1), opened = option(args, "-e");
        Path clientFile = client == null ? null : root.resolve("clients").resolve(client);
        String clientRoot = clientFile != null && Files.isRegularFile(clientFile) ? Files.readString(clientFile).trim() : null;
        if (!spec.startsWith("//")) {
            if (clientRoot == null || !spec.startsWith(clientRoot + "/"))
                fail(spec + " - file(s) not in client view.");
            spec = "/" + spec.substring(clientRoot.length());
        }
        Map<String, String[]> open = new TreeMap<>();
        for (Map<String, String> change : changes().values())
            if (change.get("status").equals("pending") && change.get("client").equals(client))
                for (String[] file : files(Integer.parseInt(change.get("change"))))
                    open.put(file[0], new String[] { file[1], file[2], change.get("change") });
        TreeSet<String> paths = new TreeSet<>(open.keySet());
        for (Map<String, String> change : changes().values())
            for (String[] file : files(Integer.parseInt(change.get("change"))))
                if (change.get("status").equals("submitted") && !args.contains("-Ro"))
                    paths.add(file[0]);
        int found = 0;
        for (String path : paths) {
            String[] head = revision(path, "head"), openedAs = open.get(path);
            if (!(spec.endsWith("...") ? path.startsWith(spec.substring(0, spec.length() - 3)) : path.equals(spec))
                    || opened != null && (openedAs == null || !openedAs[2].equals(opened)))
                continue;
            Map<String, String> record = new LinkedHashMap<>();
            record.put("depotFile", path);
            if (clientRoot != null)
                record.put("clientFile", clientRoot + path.substring(1));
            if (head != null) {
                record.put("headAction", head[1]);
                record.put("headRev", head[0]);
            }
            // haveRev comes from the opened revision or the live head, not from what the workspace
            // synced, which p4 tracks per client.
            String have = openedAs != null ? openedAs[0] : head != null && !head[1].contains("delete") ? head[0] : "none";
            if (!have.equals("none"))
                record.put("haveRev", have);
            if (openedAs != null) {
                record.put("action", openedAs[1]);
                record.put("change", openedAs[2]);
            }
            print(record);
            found++;
        }
        if (found == 0)
            fail(args.get(args.size() - 1) + " - " + (args.contains("-Ro") ? "file(s) not opened on this client." : "no such file(s)."));
    }

    static void changes(List<String> args) throws IOException {
        // Only -s and -c are read; other p4 changes options such as -m, or a file path, are
        // ignored.
        String status = option(args, "-s"), inClient = option(args, "-c");
        for (Map<String, String> change : changes().descendingMap().values())
            if ((status == null || status.equals(change.get("status"))) && (inClient == null || inClient.equals(change.get("client")))) {
                Map<String, String> record = new LinkedHashMap<>(change);
                record.put("changeType", "public");
                String desc = change.get("desc");
                record.put("desc", desc.length() > 31 ? desc.substring(0, 31) : desc);
                print(record);
            }
    }

    /** The highest access level the protections table gives the user from the host (null: any) to the path. */
    static String level(String who, String host, String path) throws IOException {
        if (!Files.exists(root.resolve("protect")))
            return "super";
        int level = 0;
        for (String line : lines(root.resolve("protect"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 5 || !f[1].equals("user") || !(f[2].equals("*") || f[2].equals(who)) || !(f[3].equals("*") || host == null || f[3].equals(host)))
                continue;
            String pattern = f[4].replaceFirst("^-", "");
            boolean matches = pattern.endsWith("...") ? path.startsWith(pattern.substring(0, pattern.length() - 3))
                    || path.endsWith("...") && pattern.startsWith(path.substring(0, path.length() - 3)) : pattern.equals(path);
            if (matches)
                level = f[4].startsWith("-") ? 0 : Math.max(level, LEVELS.indexOf(f[0]));
        }
        return LEVELS.get(level);
    }

    static void protects(List<String> args) throws IOException {
        String who = option(args, "-u"), last = args.isEmpty() ? "" : args.get(args.size() - 1), path = last.startsWith("//") ? last : "//...";
        if (who != null && !level(user, null, "//...").equals("super"))
            fail("You don't have permission for this operation.");
        print(Map.of("permMax", level(who == null ? user : who, option(args, "-h"), path)));
    }

    /** Records a change: submitted, or pending with its files shelved. */
    static void record(boolean submit, List<String> args) throws IOException {
        int number = changes().isEmpty() ? 1 : changes().lastKey() + 1;
        List<String> files = new ArrayList<>();
        Map<Path, Path> contents = new LinkedHashMap<>();
        for (String spec : args.subList(1, args.size())) {
            String path = spec.substring(0, spec.indexOf('=')), local = spec.substring(spec.indexOf('=') + 1);
            String[] head = revision(path, "head");
            boolean live = head != null && !head[1].contains("delete");
            if (local.isEmpty() && !live)
                fail(path + " - no such file(s).");
            files.add(path + " " + (submit ? String.valueOf(head == null ? 1 : Integer.parseInt(head[0]) + 1) : live ? head[0] : "none")
                    + " " + (local.isEmpty() ? "delete" : live ? "edit" : "add"));
            if (!local.isEmpty())
                contents.put(Path.of(local), change(number).resolve("content").resolve(path.substring(2)));
        }
        for (Map.Entry<Path, Path> content : contents.entrySet()) {
            Files.createDirectories(content.getValue().getParent());
            Files.copy(content.getKey(), content.getValue());
        }
        Files.createDirectories(change(number));
        Files.write(change(number).resolve("files"), files);
        String desc = Files.readString(Path.of(args.get(0)));
        Files.writeString(change(number).resolve("change"), "user " + user + "\nclient " + (client == null ? user : client) + "\ntime "
                + System.currentTimeMillis() / 1000 + "\nstatus " + (submit ? "submitted" : "pending") + "\n\n" + (desc.endsWith("\n") ? desc : desc + "\n"),
                StandardCharsets.UTF_8);
        System.out.println("Change " + number + (submit ? " submitted." : " files shelved."));
    }
}
