// STAND-IN, not the real thing: the command line of Rational Team Concert (lscm, or scm), which no
// machine here has. It answers the two commands the review server's RTC back end runs, in the form
// that back end reads (exit status 0, or an error with its message), from the repositories it
// keeps in a folder ($LSCM_HOME, or else ~/.lscm-stand-in):
//   <home>/repositories   one line per account: repository URI, user, password (blank-separated;
//                         lines starting with # are skipped)
//   <home>/logins         the repositories logged in to, one line each: URI and user (written here)
// Commands: login -r URI [-u USER -P PASSWORD] (without -u, the log-in still held for the URI
// stands), logout -r URI. A URI that is kept nowhere, or a wrong user or password, is refused.
//
// Run (Java 17, no build needed):  stubs/lscm/lscm <command> ...

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lscm {
    public static void main(String[] args) throws IOException {
        List<String> a = Arrays.asList(args);
        String command = a.isEmpty() ? "" : a.get(0);
        Path home = Path.of(System.getenv().getOrDefault("LSCM_HOME", System.getProperty("user.home") + "/.lscm-stand-in"));
        Path logins = home.resolve("logins");
        String uri = option(a, "-r");
        String user = option(a, "-u");
        List<String> held = Files.exists(logins) ? new ArrayList<>(Files.readAllLines(logins)) : new ArrayList<>();
        if (uri == null)
            fail(command, "Missing the repository (-r URI).");
        uri = uri.replaceAll("/+$", "");
        String key = uri;
        if (command.equals("login")) {
            List<String> accounts = new ArrayList<>();
            if (Files.exists(home.resolve("repositories")))
                for (String line : Files.readAllLines(home.resolve("repositories"), StandardCharsets.UTF_8)) {
                    String[] f = line.trim().split("\\s+");
                    if (!line.startsWith("#") && f.length == 3 && f[0].replaceAll("/+$", "").equals(uri))
                        accounts.add(f[1] + " " + f[2]);
                }
            if (accounts.isEmpty())
                fail(command, "Could not connect to " + uri + ": no repository is found at that URI.");
            if (user == null) {
                if (held.stream().noneMatch(l -> l.startsWith(key + " ")))
                    fail(command, "Could not log in to " + uri + ": no user name given (-u) and none logged in there.");
            } else {
                if (!accounts.contains(user + " " + option(a, "-P")))
                    fail(command, "Could not log in to " + uri + " as " + user + ": the user name or password is invalid.");
                held.removeIf(l -> l.startsWith(key + " "));
                held.add(uri + " " + user);
                Files.createDirectories(home);
                Files.write(logins, held, StandardCharsets.UTF_8);
            }
            System.out.println("Logged in to " + uri);
        } else if (command.equals("logout")) {
            if (!held.removeIf(l -> l.startsWith(key + " ")))
                fail(command, "Not logged in to " + uri + ".");
            Files.write(logins, held, StandardCharsets.UTF_8);
            System.out.println("Successfully logged out of " + uri);
        } else {
            fail(command, "Unknown subcommand \"" + command + "\": this stand-in answers login and logout.");
        }
    }

    /** The value after the option, or null. */
    private static String option(List<String> a, String name) {
        int i = a.indexOf(name);
        return i < 0 || i + 1 >= a.size() ? null : a.get(i + 1);
    }

    private static void fail(String command, String message) {
        System.err.println("Problem running '" + command + "':");
        System.err.println(message);
        System.exit(1);
    }
}
