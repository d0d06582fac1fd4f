// STAND-IN, not the real thing: ClearCase's cleartool, which no machine here has. It answers the
// few commands the review server's ClearCase back end runs, in the form that back end reads, from a
// snapshot view it keeps in a folder:
//   <view>/view.dat                      the view's root; its first line is the view tag
//   <view>/.vob/<path>@@/main/<n>        version n of the element <path> (a file's content), also
//                                        on other branches (<path>@@/main/dev/<n>)
//   <view>/.vob/<path>@@/main/CHECKEDOUT the element is checked out in this view (from its latest
//                                        version on /main)
//   <view>/<path>                        the file as the view has it loaded (see "update")
// The view selects the latest version on /main of each element. Commands (run in a folder of the
// view): pwv -short, -version, update -force -overwrite -log FILE FOLDER, describe -short PATH@@VER,
// describe -fmt FORMAT PATH[@@VER] (%En %Vn %PVn, \n \t), get -to FILE PATH@@VER,
// lscheckout -cview [-recurse] -short DIR, hostinfo -long (the region is $CLEARCASE_REGION, or
// else the host name). A path outside a view is refused as cleartool does ("** NONE **" for pwv).
//
// Run (Java 17, no build needed):  stubs/cleartool/cleartool <command> ...

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * main takes the first argument as the command and answers it from the view's folders. A Failure
 * prints a cleartool-style error and exits with status 1. Each run handles one command and keeps
 * no state.
 */
public class Cleartool {
    private static final String VOB = ".vob";

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        List<String> a = new ArrayList<>(Arrays.asList(args));
        String command = a.isEmpty() ? "" : a.remove(0);
        try {
            switch (command) {
                case "-version":
                case "-ver":
                    // The version printed is fixed, whereas cleartool reports the release
                    // installed on the host.
                    out.println("ClearCase version 8.0.1.0 (STAND-IN from stubs/cleartool, not the real thing)");
                    out.println("cleartool                         8.0.1.0 (STAND-IN)");
                    break;
                case "pwv":
                    Path root = root(Path.of("").toAbsolutePath());
                    String tag = root == null ? "** NONE **" : Files.readAllLines(root.resolve("view.dat")).stream().findFirst().orElse("").trim();
                    out.println(a.contains("-short") ? tag : "Working directory view: " + tag);
                    break;
                case "hostinfo":
                    String host = InetAddress.getLocalHost().getHostName();
                    out.println("Client: " + host);
                    if (a.contains("-long")) {
                        out.println("  Product: ClearCase 8.0.1.0 (STAND-IN)");
                        out.println("  Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
                        out.println("  Hardware type: " + System.getProperty("os.arch"));
                        // The registry host is always the local host name, and so is the region
                        // when CLEARCASE_REGION is unset, while cleartool reports the registry
                        // server and region the host is configured for.
                        out.println("  Registry host: " + host);
                        out.println("  Registry region: " + System.getenv().getOrDefault("CLEARCASE_REGION", host));
                    }
                    break;
                case "describe":
                case "desc":
                    describe(out, a);
                    break;
                case "get":
                    if (!a.contains("-to"))
                        throw new Failure("Only \"get -to FILE PATH@@VER\" is answered by this stand-in.");
                    Path to = Path.of(a.get(a.indexOf("-to") + 1)).toAbsolutePath();
                    String spec = a.get(a.size() - 1);
                    if (Files.exists(to))
                        throw new Failure("Target \"" + to + "\" already exists.");
                    Files.copy(version(spec), to);
                    break;
                case "lscheckout":
                case "lsco":
                    lscheckout(out, a);
                    break;
                case "update":
                    update(out, a);
                    break;
                default:
                    throw new Failure("Unrecognized command: \"" + command + "\"");
            }
        } catch (Failure e) {
            System.err.println("cleartool: Error: " + e.getMessage());
            System.exit(1);
        }
    }

    /** The view root at or above the folder (the one holding view.dat), or null. */
    private static Path root(Path folder) {
        for (Path p = folder.normalize(); p != null; p = p.getParent())
            if (Files.isRegularFile(p.resolve("view.dat")))
                return p;
        return null;
    }

    /** The absolute path, checked to be in a view. */
    private static Path inView(String path) throws Failure {
        Path p = Path.of(path).toAbsolutePath().normalize();
        if (root(p) == null)
            throw new Failure("Pathname is not within a VOB: \"" + path + "\"");
        return p;
    }

    /** The folder of an element's versions ("<view>/.vob/<path>@@"), which exists for an element. */
    private static Path element(Path p) {
        Path root = root(p);
        return root.resolve(VOB).resolve(root.relativize(p) + "@@");
    }

    /** The file of the version "PATH@@VER". */
    private static Path version(String spec) throws Failure {
        int at = spec.indexOf("@@");
        Path file = at < 0 ? null : element(inView(spec.substring(0, at))).resolve(spec.substring(at + 2).replaceFirst("^/+", ""));
        if (file == null || !Files.isRegularFile(file) || !file.getFileName().toString().matches("\\d+"))
            throw new Failure("Unable to access \"" + spec + "\": No such file or directory.");
        return file;
    }

    /** The latest version number on the branch folder, -1 when it has none. */
    private static int latest(Path branch) throws IOException {
        if (!Files.isDirectory(branch))
            return -1;
        try (Stream<Path> s = Files.list(branch)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(-1);
        }
    }

    private static void describe(PrintStream out, List<String> a) throws IOException, Failure {
        // Only the last argument is taken as the pathname, whereas cleartool's describe takes
        // several pnames and describes each.
        String spec = a.get(a.size() - 1);
        if (a.contains("-short")) {
            version(spec);
            out.println(spec);
            return;
        }
        int fmt = a.indexOf("-fmt");
        if (fmt < 0)
            throw new Failure("Only \"describe -short\" and \"describe -fmt\" are answered by this stand-in.");
        int at = spec.indexOf("@@");
        Path p = inView(at < 0 ? spec : spec.substring(0, at));
        Path element = element(p);
        String vn = "", pvn = "";
        if (at >= 0) {
            Path v = version(spec);
            vn = spec.substring(at + 2);
            int n = Integer.parseInt(v.getFileName().toString());
            pvn = n > 0 ? vn.substring(0, vn.lastIndexOf('/') + 1) + (n - 1) : "";
        } else if (Files.isDirectory(element)) {
            int n = latest(element.resolve("main"));
            boolean checkedOut = Files.exists(element.resolve("main").resolve("CHECKEDOUT"));
            vn = checkedOut ? "/main/CHECKEDOUT" : n < 0 ? "" : "/main/" + n;
            pvn = checkedOut ? (n < 0 ? "" : "/main/" + n) : n > 0 ? "/main/" + (n - 1) : "";
        } else if (!Files.exists(p)) {
            throw new Failure("Unable to access \"" + spec + "\": No such file or directory.");
        }
        String format = a.get(fmt + 1);
        StringBuilder text = new StringBuilder();
        // Only %En, %Vn, %PVn and the \n and \t escapes are expanded; any other directive is
        // copied as written, where cleartool expands many more, such as %u and %d.
        for (int i = 0; i < format.length(); i++) {
            String rest = format.substring(i);
            if (rest.startsWith("%En") || rest.startsWith("%Vn")) {
                text.append(rest.startsWith("%En") ? p.toString() : vn);
                i += 2;
            } else if (rest.startsWith("%PVn")) {
                text.append(pvn);
                i += 3;
            } else if (rest.startsWith("\\n") || rest.startsWith("\\t")) {
                text.append(rest.charAt(1) == 'n' ? '\n' : '\t');
                i++;
            } else {
                text.append(format.charAt(i));
            }
        }
        out.print(text);
    }

    /** The elements checked out in this view at or below the folder (directly in it without -recurse). */
    private static void lscheckout(PrintStream out, List<String> a) throws IOException, Failure {
        Path dir = inView(a.get(a.size() - 1));
        Path root = root(dir);
        Path store = root.resolve(VOB).resolve(root.relativize(dir).toString());
        if (!Files.isDirectory(store))
            return;
        List<Path> found = new ArrayList<>();
        try (Stream<Path> s = Files.walk(store)) {
            s.filter(f -> f.getFileName().toString().equals("CHECKEDOUT") && f.toString().contains("@@")).forEach(found::add);
        }
        for (Path marker : found) {
            String rel = root.resolve(VOB).relativize(marker).toString();
            Path path = root.resolve(rel.substring(0, rel.indexOf("@@")));
            if (a.contains("-recurse") || dir.equals(path.getParent()))
                out.println(path);
        }
    }

    /**
     * Loads the latest version on /main of each element at or below the folder into the view, keeping
     * checked-out files; a loaded file that differs from its version is overwritten (the stand-in
     * keeps no record of hijacked files, so it overwrites as "-overwrite" asks).
     */
    private static void update(PrintStream out, List<String> a) throws IOException, Failure {
        Path folder = inView(a.get(a.size() - 1));
        Path root = root(folder);
        int log = a.indexOf("-log");
        Path store = root.resolve(VOB).resolve(root.relativize(folder).toString());
        List<String> lines = new ArrayList<>();
        lines.add("Processing dir \"" + folder + "\".");
        List<Path> elements = new ArrayList<>();
        if (Files.isDirectory(store))
            try (Stream<Path> s = Files.walk(store)) {
                s.filter(f -> f.getFileName().toString().endsWith("@@") && Files.isDirectory(f)).forEach(elements::add);
            }
        int loaded = 0;
        for (Path element : elements) {
            String rel = root.resolve(VOB).relativize(element).toString();
            Path file = root.resolve(rel.substring(0, rel.length() - 2));
            int n = latest(element.resolve("main"));
            if (Files.exists(element.resolve("main").resolve("CHECKEDOUT"))) {
                lines.add("Keeping checked-out object \"" + file + "\".");
            } else if (n >= 0) {
                byte[] content = Files.readAllBytes(element.resolve("main").resolve(Integer.toString(n)));
                if (!Files.exists(file) || !Arrays.equals(content, Files.readAllBytes(file))) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, content);
                    lines.add("Loading \"" + root.relativize(file) + "\" (" + content.length + " bytes).");
                    loaded++;
                }
            }
        }
        lines.add("Done loading \"" + folder + "\" (" + loaded + " objects).");
        for (String line : lines)
            out.println(line);
        if (log >= 0) {
            Files.write(Path.of(a.get(log + 1)), lines, StandardCharsets.UTF_8);
            out.println("Log has been written to \"" + a.get(log + 1) + "\".");
        }
    }

    private static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }
}
