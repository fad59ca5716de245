/*
 * Command-line entry point that parses arguments with Apache Commons CLI, opens a
 * ClusterControlTool against ZooKeeper and runs one cluster-group command on it: create, update,
 * info or delete. The first positional argument picks the command and the second is the group id,
 * while named options supply the leader node, cluster mode, expected journal position and term id.
 * Group and node names are checked for uppercase, and the mode text is resolved through
 * ClusterMode.getByCliName before the tool is called. Any tool that was constructed is closed in
 * the finally block, whichever branch ends the run.
 */
package lansaren.cluster.coordinator.impl.zk.clustertool;

import lansaren.cluster.coordinator.impl.zk.model.ClusterMode;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ClusterControlToolCli {

    public static void main(String[] args) {
        Options options = createOptions();
        // Stays null until the connection succeeds, so the finally block can skip close when
        // connecting failed or never started.
        ClusterControlTool controlTool = null;

        try {
            CommandLineParser parser = new DefaultParser();
            CommandLine cmd = parser.parse(options, args);

            // Falls back to "localhost" when -zk is not given.
            final String zkConnectionString = cmd.getOptionValue("zk", "localhost");

            List<String> argList = cmd.getArgList();
            // getArgList holds only the arguments left over after named options, and this check
            // runs before connecting, so a run with no command never opens a ZooKeeper connection.
            if (argList.size() < 1) {
                System.out.println("Command is not specified");
                printHelp(options);
                return;
            }

            System.out.println("zkhost: " + zkConnectionString);

            // Holding the System.out monitor across the connect keeps output from other threads
            // that lock the same stream from interleaving with these status lines.
            synchronized (System.out) {
                System.out.println("Connecting to ZooKeeper...");
                try {
                    controlTool = new ClusterControlTool(zkConnectionString);
                } catch (RuntimeException e) {
                    System.out.println();
                    System.out.println();
                    System.out.println("Error: " + e.getMessage());
                    return;
                }

                System.out.println("Connected to ZooKeeper");
                System.out.println();
                System.out.println();
            }

            final String command = argList.get(0);

            switch (command) {
                case "create": {
                    // A size below 2 means the group id is missing, so the usage text is printed
                    // and nothing is sent to the tool.
                    if (argList.size() < 2) {
                        System.out.println("Insufficient arguments. Usage:");
                        System.out.println("  create GROUP_ID -initialLeaderNodeId NODE_NAME [-mode MODE_NAME]");
                        System.out.println("    GROUP_ID - groupID string");
                        System.out.println("    NODE_NAME - nodeID that will become first leader");
                        System.out.println("    MODE_NAME - One of: normal (leader + follower), standalone (leader only), fixedleader (leader + passive follower). Defaults to normal.");
                        return;
                    }

                    String groupId = checkGroupName(argList.get(1));
                    // The option is not enforced here despite the usage text, so a missing
                    // -initialLeaderNodeId reaches createGroup as null.
                    String initialLeaderNodeId = cmd.getOptionValue("initialLeaderNodeId");
                    if (initialLeaderNodeId != null) {
                        // The return value is ignored; the call only serves to throw
                        // ParseException on a name with lowercase letters.
                        checkNodeName(initialLeaderNodeId);
                    }

                    // For create, an absent -mode becomes NORMAL, whereas update passes an absent
                    // mode on as null.
                    ClusterMode mode = getClusterMode(cmd);
                    if (mode == null) {
                        mode = ClusterMode.NORMAL;
                    }

                    controlTool.createGroup(groupId, initialLeaderNodeId, mode);
                    break;
                }

                case "update": {
                    if (argList.size() < 2) {
                        System.out.println("Insufficient arguments. Usage:");
                        System.out.println("  update groupId -initialLeaderNodeId NODENAME -standalone true -expectedJournalPosition 0 -clusterTermId 0");
                        System.out.println("    groupId - groupID string");
                        return;
                    }

                    String groupId = checkGroupName(argList.get(1));
                    String initialLeaderNodeId = cmd.getOptionValue("initialLeaderNodeId");
                    if (initialLeaderNodeId != null) {
                        checkNodeName(initialLeaderNodeId);
                    }

                    ClusterMode mode = getClusterMode(cmd);

                    // getParsedOptionValue converts the text using the Number type declared in
                    // createOptions and returns null when the option is absent; for example,
                    // "-clusterTermId 5" yields a Number holding 5. Non-numeric text throws
                    // ParseException, which prints the help.
                    Number expectedJournalPosition = (Number) cmd.getParsedOptionValue("expectedJournalPosition");
                    Number clusterTermId = (Number) cmd.getParsedOptionValue("clusterTermId");

                    controlTool.updateGroupConfig(groupId, initialLeaderNodeId, mode, expectedJournalPosition, clusterTermId);
                    break;
                }

                case "info": {
                    if (argList.size() < 2) {
                        System.out.println("Insufficient arguments. Usage:");
                        System.out.println("  info groupId");
                        System.out.println("    groupId - groupID string");
                        return;
                    }

                    String groupId = checkGroupName(argList.get(1));
                    controlTool.printGroupInfo(groupId);
                    break;
                }

                case "delete": {
                    if (argList.size() < 2) {
                        System.out.println("Insufficient arguments. Usage:");
                        System.out.println("  delete groupId");
                        System.out.println("    groupId - groupID string");
                        return;
                    }
                    String groupId = checkGroupName(argList.get(1));
                    controlTool.deleteGroup(groupId);
                    break;
                }

                // An unknown command prints only this message, without the help text.
                default:
                    System.out.println("Unknown command: " + command);
            }
        }
        catch (ParseException e) {
            // Both Commons CLI parse failures and the name and mode checks below throw
            // ParseException, so each of them ends here with the help text.
            System.out.println("Error occurred: " + e.getMessage());
            printHelp(options);
        }
        catch (Exception e) {
            // Failures from the tool operations land here and print their stack trace to standard
            // output rather than standard error.
            System.out.println("Error occurred: " + e.getMessage());
            e.printStackTrace(System.out);
        }
        finally {
            // Runs on every path once a tool exists, including the early returns for missing
            // arguments.
            if (controlTool != null) {
                controlTool.close();
            }
        }
    }

    /**
     * Compares the name with its default-locale uppercase form, so "MYGROUP" and "GROUP_1" pass
     * because digits and underscores are unchanged, while "MyGroup" throws.
     */
    private static String checkGroupName(String group) throws ParseException {
        if (!group.equals(group.toUpperCase())) {
            throw new ParseException("Invalid group name: " + group + " - it must be uppercase");
        }
        return group;
    }

    private static String checkNodeName(String node) throws ParseException {
        if (!node.equals(node.toUpperCase())) {
            throw new ParseException("Invalid node name: " + node + " - it must be uppercase");
        }
        return node;
    }

    /**
     * Returns null when -mode is absent, leaving the default to the caller; text that getByCliName
     * cannot resolve throws ParseException.
     */
    private static ClusterMode getClusterMode(CommandLine cmd) throws ParseException {
        String modeStr = cmd.getOptionValue("mode");
        ClusterMode mode = null;
        if (modeStr != null) {
            mode = ClusterMode.getByCliName(modeStr);
            if (mode == null) {
                throw new ParseException("Invalid cluster mode: " + modeStr);
            }
        }
        return mode;
    }

    /**
     * Each option uses a single-dash long name and takes exactly one argument value.
     */
    private static Options createOptions() {
        Options options = new Options();
        options.addOption(Option.builder("zk").desc("ZooKeeper connection string").type(String.class).hasArg().build());
        options.addOption(Option.builder("standalone").desc("standalone start mode").type(Boolean.class).hasArg().build());
        options.addOption(Option.builder("mode").desc("Cluster leader mode. One of: normal (leader + follower), standalone (leader only), fixedleader (leader + passive follower). Defaults to normal.").type(String.class).hasArg().build());
        options.addOption(Option.builder("initialLeaderNodeId").desc("id of node to become initial leader").type(String.class).hasArg().build());
        options.addOption(Option.builder("expectedJournalPosition").desc("expected initial journal position").type(Number.class).hasArg().build());
        options.addOption(Option.builder("clusterTermId").desc("next cluster termId").type(Number.class).hasArg().build());
        return options;
    }

    private static void printHelp(Options options) {
        // Wraps the text at 100 columns, and the final true asks HelpFormatter to generate the
        // usage line from the options.
        new HelpFormatter().printHelp(100, ClusterControlToolCli.class.getSimpleName() + " COMMAND", null, options, null, true);
        System.out.println();
        System.out.println("Possible commands: create update delete info");
        System.out.println();
        System.out.println("Arguments:");
        System.out.println("  create GROUP_ID -initialLeaderNodeId NODE_NAME [-mode MODE_NAME]");
        System.out.println("  update GROUP_ID [-initialLeaderNodeId NODE_NAME] [-mode MODE_NAME] [-expectedJournalPosition 0] [-clusterTermId 0]");
        System.out.println("  info GROUP_ID");
        System.out.println("  delete GROUP_ID");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  create MYGROUP NODE1 normal");
        System.out.println("  update MYGROUP -initialLeaderNodeId NODE2 -mode fixedleader -expectedJournalPosition 0 -clusterTermId 0");
        System.out.println("  info MYGROUP");
        System.out.println("  delete MYGROUP");
        System.out.println();
        System.out.println("Note:");
        System.out.println("  GROUP_ID is always the first arument and specified without names.");
        System.out.println("  All other arguments are named.");
    }
}
