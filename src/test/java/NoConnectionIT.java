import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** A first start with a config.yml of its own whose password is wrong: it needs a JVM of its own. */
public class NoConnectionIT {

	@Test
	public void keepsTheConfigRepliesNothingToReportsAndStillListsAdmins() throws Exception {
		String config = ReportingIT.read(new File("src/main/resources/config.yml")).replace("password: reporting", "password: wrong");
		StandInProxy proxy = ReportingIT.start(config);
		assertEquals(config, ReportingIT.read(new File(proxy.getPluginsFolder(), "Reporting/config.yml")));
		assertTrue(ReportingIT.log.stream().anyMatch(line -> line.startsWith("You have an error on MySQL load")));
		proxy.join("Alice", "lobby");
		proxy.type("Alice", "report Bob is flying around");
		assertEquals(Collections.emptyList(), proxy.told("Alice"));
		proxy.type("Alice", "admins");
		assertEquals("§6Admins:", proxy.told("Alice").get(0));
	}
}
