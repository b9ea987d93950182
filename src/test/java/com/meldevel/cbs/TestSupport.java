package com.meldevel.cbs;

import static org.junit.Assert.fail;

import cbsstub.CbsStub;
import com.meldevel.cbs.util.MeldevelManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.h2.tools.RunScript;

import telrofen.thread.ThreadManager;

/**
 * Databases of the shipped schema and data, the program started on the shipped settings, and
 * SQL and waiting helpers for the tests.
 */
public final class TestSupport {

    private static final Path SETTINGS = Paths.get("src/main/resources/cbs.conf");
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private TestSupport() {
    }

    /**
     * A new database in memory, in Oracle mode, holding the shipped schema.sql and data.sql.
     */
    public static String createDatabase() throws Exception {
        String url = "jdbc:h2:mem:cbs" + DATABASES.incrementAndGet() + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            for (String script : new String[]{"schema.sql", "data.sql"}) {
                RunScript.execute(connection, Files.newBufferedReader(Paths.get("src/main/resources", script)));
            }
        }
        return url;
    }

    /**
     * Starts the program on the shared lines and the named sections of the shipped settings. The
     * given lines are added to each section and replace its lines of the same names; the database
     * is the one at databaseUrl and no log file is written.
     */
    public static MeldevelManager startProgram(String databaseUrl, List<String> sections, String... lines) throws Exception {
        List<String> extra = new ArrayList<>(Arrays.asList("DatabaseUrl = " + databaseUrl, "LogFolder ="));
        extra.addAll(Arrays.asList(lines));
        Set<String> replaced = extra.stream().map(TestSupport::key).collect(Collectors.toSet());
        List<String> settings = new ArrayList<>();
        boolean kept = true;
        for (String line : Files.readAllLines(SETTINGS)) {
            if (line.startsWith("[")) {
                kept = sections.contains(line.substring(1, line.indexOf(']')));
                if (kept) {
                    settings.add(line);
                    settings.addAll(extra);
                }
            } else if (kept && !replaced.contains(key(line))) {
                settings.add(line);
            }
        }
        MeldevelManager manager = new MeldevelManager();
        manager.start(settings);
        return manager;
    }

    /**
     * Runs the thread of the shipped section until cb_mo_queue is empty, then stops the program.
     */
    public static void runUntilMoQueueEmpty(String url, String section, String... lines) throws Exception {
        MeldevelManager program = startProgram(url, Arrays.asList(section), lines);
        try {
            waitFor("the MOs to leave cb_mo_queue", () -> query(url, "select 1 from cb_mo_queue").isEmpty());
        } finally {
            program.stop();
        }
    }

    /**
     * Starts the CBS stand-in under the manager on a free port, and returns its URL once it
     * listens.
     */
    public static String startCbsStub(ThreadManager manager) throws Exception {
        int port = freePort();
        CbsStub stub = new CbsStub();
        stub.setName("CBS");
        stub.setParameter("Url", "http://127.0.0.1:" + port + "/cbs/");
        stub.setParameter("DelayTime", "1");
        manager.startThread(stub);
        waitForPort(port);
        return "http://127.0.0.1:" + port + "/cbs/";
    }

    public static void waitForPort(int port) throws Exception {
        waitFor("port " + port + " to listen", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * What the action writes to System.err, where the program's log lines go.
     */
    public static String captureLog(Action action) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    private static String key(String line) {
        return line.contains("=") ? line.substring(0, line.indexOf('=')).trim() : line;
    }

    public static void execute(String url, String sql, Object... values) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /**
     * The rows of the query, each as its columns' text joined by '|'.
     */
    public static List<String> query(String url, String sql, Object... values) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        columns.add(rs.getString(i));
                    }
                    rows.add(String.join("|", columns));
                }
            }
        }
        return rows;
    }

    /**
     * Inserts an MO into cb_mo_queue as SMSReceiver does, with its command code already found.
     */
    public static void insertMo(String url, String isdn, String content, String cmdCode) throws Exception {
        execute(url, "insert into cb_mo_queue (id, isdn, content, receive_time, address, store_code, cmd_code) "
                + "values (seq_mo_queue.nextval, ?, ?, sysdate, ?, ?, ?)", isdn, content, "9191", "CBS", cmdCode);
    }

    /**
     * Inserts a reply to 0912345678 into cb_mt_queue, waiting to be sent.
     */
    public static void insertMt(String url, String content, int retries) throws Exception {
        execute(url, "insert into cb_mt_queue (id, isdn, content, store_code, retries, sent_time, channel_type, command_id) "
                + "values (seq_mt_queue.nextval, ?, ?, ?, ?, sysdate, ?, ?)", "0912345678", content, "CBS", retries, "SMS", 1);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
