/*
 * Runs the packaged plug-in end to end on MySQL. startOnEmptyDatabase drops the reports table,
 * starts the proxy with no config.yml so the plug-in writes its default, and joins Admin, who
 * holds rs.admin, and Guest, who holds nothing. Each test then makes new players type commands and
 * checks what players were told, what the plug-in logged to the "Minecraft" logger and which rows
 * sql reads back. One proxy, one database and the static log are shared by every test, so rows and
 * cached report times carry over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The plug-in's jobs: the packaged jar in the stand-in proxy, on the database that .ci/run creates.
 * Methods run by name, so that stopping the proxy comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportingIT {

	static final String REPORTED = "§aThank you, your report was sent to the staff.";
	static final String TIME_ERROR = "§cYou can send only one report every few minutes.";
	static final Logger pluginLog = Logger.getLogger("Minecraft");
	/**
	 * Filled by the handler that start adds, and also read by NoConnectionIT; it holds only the
	 * raw message of each record, so checks compare unformatted text.
	 */
	static final List<String> log = new ArrayList<>();
	static StandInProxy proxy;

	@BeforeClass
	public static void startOnEmptyDatabase() throws Exception {
		// Dropping the table first means only the plug-in's enable can create it, which
		// enableWritesConfigConnectsAndCreatesTable then checks.
		sql("DROP TABLE IF EXISTS reports");
		proxy = start(null);
		proxy.join("Admin", "hub", "rs.admin");
		proxy.join("Guest", "hub");
	}

	/** Starts the stand-in proxy with a copy of the jar, and config.yml in its data folder if given. */
	static StandInProxy start(String config) throws Exception {
		// Each start gets a new temp folder, so a config.yml exists beforehand only when one is
		// passed in.
		File plugins = Files.createTempDirectory("plugins").toFile();
		// The system property "jar" must name the built jar, or Files.copy fails before the proxy
		// starts.
		Files.copy(Paths.get(System.getProperty("jar")), plugins.toPath().resolve("reporting.jar"));
		if (config != null) {
			new File(plugins, "Reporting").mkdir();
			Files.write(plugins.toPath().resolve("Reporting/config.yml"), config.getBytes(StandardCharsets.UTF_8));
		}
		pluginLog.addHandler(new Handler() {
			public void publish(LogRecord record) { log.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		// The BungeeCord API's ProxyServer.setInstance refuses a second instance, so start can run
		// only once per JVM.
		return new StandInProxy(plugins);
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs one statement; a query gives the first column of each row. */
	static List<String> sql(String statement, String... values) throws Exception {
		List<String> rows = new ArrayList<>();
		// Opens a new connection for each call with the same reporting/reporting login as the
		// shipped config. Try-with-resources closes it, so the process-list check in the stop test
		// counts only the plug-in's connections.
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/reporting", "reporting", "reporting");
				PreparedStatement st = conn.prepareStatement(statement)) {
			// JDBC parameters are 1-based, so values[0] fills the first ?.
			for (int i = 0; i < values.length; i++) st.setString(i + 1, values[i]);
			// execute is true only when the statement yields a result set, so DROP, DELETE and
			// RENAME return an empty list.
			if (st.execute()) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	/**
	 * Throws if the player was told nothing, because the index is then -1.
	 */
	static String lastTold(String name) {
		List<String> told = proxy.told(name);
		return told.get(told.size() - 1);
	}

	@Test
	public void enableWritesConfigConnectsAndCreatesTable() throws Exception {
		assertEquals(read(new File("src/main/resources/config.yml")), read(new File(proxy.getPluginsFolder(), "Reporting/config.yml")));
		assertTrue(log.contains("Successfully connected to MySQL!"));
		assertEquals(Arrays.asList("reports"), sql("SHOW TABLES LIKE 'reports'"));
	}

	@Test
	public void reportIsStoredAndShownToStaffOnly() throws Exception {
		proxy.join("Alice", "lobby");
		proxy.type("Alice", "report Bob is flying around");
		assertEquals(Arrays.asList(REPORTED), proxy.told("Alice"));
		assertTrue(proxy.told("Admin").contains("§cTHE PLAYER: §6Alice§c REPORTS: §6Bob is flying around§c IN SERVER: §6lobby"));
		assertEquals(Collections.emptyList(), proxy.told("Guest"));
		// The last field is 1 only when last_report, stored in milliseconds, is within 60000 of
		// the current time. For example, a report saved 2000 ms earlier gives 1.
		assertEquals(Arrays.asList("Alice|Bob is flying around|lobby|1"),
				sql("SELECT CONCAT_WS('|', username, report, server, ABS(last_report - UNIX_TIMESTAMP() * 1000) < 60000) FROM reports WHERE username = ?", "Alice"));
	}

	@Test
	public void adminsListsTheConfiguredAdmins() {
		proxy.join("Carol", "lobby");
		proxy.type("Carol", "admins");
		assertEquals(Arrays.asList("§6Admins:", "§a- §cOwner", "§a- §9Moderator"), proxy.told("Carol"));
	}

	@Test
	public void disconnectClearsOnlyTheCachedTime() throws Exception {
		proxy.join("Dave", "lobby");
		proxy.type("Dave", "report first report");
		proxy.quit("Dave");
		proxy.join("Dave", "lobby");
		proxy.type("Dave", "report second report");
		assertEquals(TIME_ERROR, lastTold("Dave"));
		sql("DELETE FROM reports WHERE username = ?", "Dave");
		proxy.type("Dave", "report third report");
		assertEquals(TIME_ERROR, lastTold("Dave"));
		proxy.quit("Dave");
		proxy.join("Dave", "lobby");
		proxy.type("Dave", "report fourth report");
		assertEquals(REPORTED, lastTold("Dave"));
	}

	@Test
	public void reportRules() throws Exception {
		proxy.join("Erin", "lobby");
		// With the table renamed, storing fails and Erin is told nothing and gets no cooldown. The
		// table is renamed back before the next report.
		sql("RENAME TABLE reports TO kept");
		proxy.type("Erin", "report lost on the way");
		sql("RENAME TABLE kept TO reports");
		assertEquals(Collections.emptyList(), proxy.told("Erin"));
		proxy.type("Erin", "report");
		assertEquals("§cUse: /report <text>", lastTold("Erin"));
		// "abcde" has 5 characters, which fails "longer than 5". The 100 x's are exactly at the
		// upper bound, so they pass, and they are the only report counted below.
		proxy.type("Erin", "report abcde");
		assertEquals("§cA report must be longer than 5 and at most 100 characters.", lastTold("Erin"));
		proxy.type("Erin", "report " + String.join("", Collections.nCopies(100, "x")));
		assertEquals(REPORTED, lastTold("Erin"));
		proxy.type("Erin", "report once more");
		assertEquals(TIME_ERROR, lastTold("Erin"));
		assertEquals(Arrays.asList("1"), sql("SELECT COUNT(*) FROM reports WHERE username = ?", "Erin"));
	}

	@Test
	public void stopDisablesAndClosesTheConnection() throws Exception {
		proxy.stop();
		assertTrue(log.contains("[REPORTING] Closed."));
		// Gives the server time to drop the closed connection from PROCESSLIST. CONNECTION_ID()
		// excludes the connection that sql itself uses.
		Thread.sleep(500);
		assertEquals(Arrays.asList("0"), sql("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'reporting' AND ID <> CONNECTION_ID()"));
	}
}
