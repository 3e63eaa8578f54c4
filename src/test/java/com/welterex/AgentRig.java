package com.welterex;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.ThriftSource;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test hosts for one agent: an SSH server in this JVM (password login, each command run with /bin/sh -c, binDir first
 * in its PATH, its host key in the agent's known_hosts),
 * Flume's own ThriftSource with a MemoryChannel, and the agent started as its own process on a collector
 * config written to a temporary folder, with that folder as its home.
 */
public class AgentRig extends ExternalResource {
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";

    /**
     * Created in before and deleted in after rather than used as its own rule; it is also the
     * agent's home, so its .ssh/known_hosts is the one the agent reads.
     */
    public final TemporaryFolder tmp = new TemporaryFolder();
    public SshServer sshd;
    public String machineKey;
    public int statusPort;
    private int flumePort;
    public File logDir;
    /** Comes first in the PATH of the commands the SSH server runs. */
    public File binDir;
    private ThriftSource source;
    private MemoryChannel channel;
    /**
     * Holds every event ever drained from the channel, so counts passed to events(n) are totals
     * since the rule started.
     */
    private final List<Event> received = Collections.synchronizedList(new ArrayList<Event>());
    private Process agent;
    /**
     * Numbers the agent's output files agent1.log, agent2.log, ...; await shows the latest one.
     */
    private int runs;
    /**
     * Every server started, including those started by tests, so after stops them all.
     */
    private final List<SshServer> servers = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        tmp.create();
        logDir = tmp.newFolder("logs");
        binDir = tmp.newFolder("bin");
        tmp.newFolder(".ssh");
        sshd = startSsh(0);
        // Both names are trusted because tests log into the same server as localhost:port too.
        trust("127.0.0.1", sshd.getPort());
        trust("localhost", sshd.getPort());
        // Form ip:port, used as the machine's key in the config and expected back as the hostname
        // header.
        machineKey = "127.0.0.1:" + sshd.getPort();

        channel = new MemoryChannel();
        Configurables.configure(channel, new Context());
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(Collections.singletonList(channel));
        source = new ThriftSource();
        source.setChannelProcessor(new ChannelProcessor(selector));
        Context context = new Context();
        context.put("bind", "127.0.0.1");
        flumePort = freePort();
        context.put("port", String.valueOf(flumePort));
        Configurables.configure(source, context);
        channel.start();
        source.start();
        statusPort = freePort();
    }

    /** Starts an SSH server on the port (0: any free one); all of them have the same host key. */
    public SshServer startSsh(int port) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // Every server reads the same key file, so a host key added to known_hosts once matches
        // servers started later.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // The command goes through sh -c with binDir first in PATH, so a test can replace tools
        // such as ls or who with its own scripts.
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c",
                "PATH=" + binDir + ":$PATH; " + command).createShell(channel));
        server.start();
        servers.add(server);
        return server;
    }

    /** Adds the servers' host key for host:port to the agent's known_hosts. */
    public void trust(String host, int port) throws Exception {
        // Takes the key from sshd; since all servers share it, a port can be trusted before
        // anything listens on it.
        String key = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        // Entries take the form "[host]:port key", as known_hosts uses for ports other than 22.
        Files.write(new File(tmp.getRoot(), ".ssh/known_hosts").toPath(), ("[" + host + "]:" + port + " " + key + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    protected void after() {
        // The agent stops first, then the SSH servers, then Flume, then the folder is removed.
        stopAgent();
        try {
            for (SshServer server : servers) {
                server.stop(true);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        source.stop();
        channel.stop();
        tmp.delete();
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String encode(String password) {
        // Passwords go into the config Base64 encoded: "secret" becomes "c2VjcmV0".
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    /** A machine config entry for the SSH server, with the given log types (JSON objects keyed by type). */
    public String machine(String key, String password, String logTypes) {
        return "\"" + key + "\": {\"machine_name\": \"m\", \"user_name\": \"" + USER + "\", \"password\": \""
                + encode(password) + "\", \"need_pause\": \"No\", \"log_type\": {" + logTypes + "}}";
    }

    public String logType(String type, String fileReg, boolean multiLines, String timestampReg) {
        // file_reg becomes an absolute path under logDir; backslashes in timestamp_reg are doubled
        // for JSON, so ^\d{4}- is written as ^\\d{4}-.
        return "\"" + type + "\": {\"file_reg\": \"" + new File(logDir, fileReg) + "\", \"is_multi_lines\": "
                + multiLines + ", \"timestamp_reg\": \"" + timestampReg.replace("\\", "\\\\") + "\"}";
    }

    public File machineConfig() {
        return new File(tmp.getRoot(), "machines.json");
    }

    public File statusFile() {
        return new File(tmp.getRoot(), "status.json");
    }

    /** Writes the machine config (its entries joined) and the collector config, and starts the agent. */
    public void startAgent(String... machines) throws Exception {
        // With no entries the existing machine config stays, which is how a restart reuses it.
        if (machines.length > 0) {
            write(machineConfig(), "{" + String.join(",", machines) + "}");
        }
        File log4j = new File("conf/log4j.properties").getAbsoluteFile();
        // A read interval of 1 s makes config edits take effect quickly, and a batch size of 1
        // sends each event on its own.
        File collector = write(new File(tmp.getRoot(), "collector.json"), "{\"flumeAddr\": \"127.0.0.1\", \"flumePort\": "
                + flumePort + ", \"machineConfigPath\": \"" + machineConfig() + "\", \"readConfSeconds\": 1, "
                + "\"sendCacheSize\": 1000, \"flumeBatchSize\": 1, \"machineStatusPath\": \"" + statusFile()
                + "\", \"log4jConfPath\": \"" + log4j + "\", \"localThriftServerPort\": " + statusPort + "}");
        // A separate JVM on the test classpath, with user.home set to the folder; each run writes
        // to a new agentN.log.
        agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + tmp.getRoot(), "-cp",
                System.getProperty("java.class.path"), "com.welterex.core.RemoteLogAgent", collector.getPath())
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "agent" + (++runs) + ".log")).start();
    }

    public void stopAgent() {
        if (agent != null) {
            // Killed without any shutdown step, so whatever the agent holds unsent is lost; tests
            // rely on this.
            agent.destroyForcibly();
            try {
                agent.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            agent = null;
        }
    }

    public static File write(File file, String... lines) throws IOException {
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static void append(File file, String... lines) throws IOException {
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    /** Waits until at least n events have arrived, and returns all that arrived so far. */
    public List<Event> events(int n) throws Exception {
        // The condition drains on each poll; the count in the message is taken at the call, not at
        // the timeout.
        await(() -> drain().size() >= n, "waiting for " + n + " events, got " + received.size());
        return drain();
    }

    /** Waits a little longer than the agent needs to send what it holds, and returns all events. */
    public List<Event> settledEvents() throws Exception {
        Thread.sleep(8000);
        return drain();
    }

    public List<String> bodies(List<Event> events) {
        List<String> bodies = new ArrayList<>();
        for (Event e : events) {
            bodies.add(new String(e.getBody(), StandardCharsets.UTF_8));
        }
        return bodies;
    }

    private List<Event> drain() {
        while (true) {
            // Each take runs in its own transaction; a null take means the channel is empty and
            // ends the drain.
            Transaction tx = channel.getTransaction();
            tx.begin();
            Event e = channel.take();
            tx.commit();
            tx.close();
            if (e == null) {
                return new ArrayList<>(received);
            }
            received.add(e);
        }
    }

    public String statusFileText() throws IOException {
        // An empty string until the agent has written the status file.
        return statusFile().exists() ? new String(Files.readAllBytes(statusFile().toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Polls the condition for up to 60 s; fails with the message and the agent's log. */
    public void await(Callable<Boolean> condition, String message) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                Path log = new File(tmp.getRoot(), "agent" + runs + ".log").toPath();
                fail(message + "\n--- agent log ---\n" + (Files.exists(log) ? new String(Files.readAllBytes(log)) : ""));
            }
            Thread.sleep(200);
        }
    }
}
