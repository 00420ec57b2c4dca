/*
 * Keeps one JDBC connection to MySQL, built from the plugin's MySQL settings, and serves the
 * report table for Main. Both query methods call checkConnections first, which reconnects when the
 * connection fails a validity check. Each successful connect also ensures the table exists. Errors
 * are logged rather than thrown, so callers see only a false return or an unchanged last_report
 * map.
 */
package lt.jalvanex.reporting;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQL {

	Main plugin;

	public MySQL(Main p) {
		this.plugin = p;
	}

	Connection conn = null;

	public void connectToMySQL() {
		try {
			Class.forName("com.mysql.jdbc.Driver");
			this.conn = DriverManager.getConnection("jdbc:mysql://" + this.plugin.configuration.getString("MySQL.hostname") + "/" + this.plugin.configuration.getString("MySQL.database"),
					this.plugin.configuration.getString("MySQL.username"), this.plugin.configuration.getString("MySQL.password"));
			this.plugin.log.info("Successfully connected to MySQL!");
			createTable();
		} catch (Exception e) {
			this.plugin.log.info("You have an error on MySQL load: " + e);
		}
	}

	/**
	 * Reconnects when isValid fails within 3 seconds, replacing conn with a new connection.
	 */
	public void checkConnections() {
		try {
			if (!this.conn.isValid(3)) {
				this.connectToMySQL();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any SQL error here only logs a banner; connectToMySQL still reports success.
	 */
	public void createTable() {
		Statement st = null;
		try {
			st = this.conn.createStatement();
			// IF NOT EXISTS keeps existing rows across restarts.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS `reports` (`ID` int AUTO_INCREMENT, `username` VARCHAR(17), `report` varchar(100), `server` varchar(32), `last_report` bigint(52), `data_time` timestamp, PRIMARY KEY (ID))");
		} catch (SQLException err) {
			this.plugin.log.warning("*********************************************");
			this.plugin.log.warning(" ");
			this.plugin.log.warning("      Cannot create the MySQL table!");
			this.plugin.log.warning(" ");
			this.plugin.log.warning("*********************************************");
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException ignored) {
				}
			}
		}
	}

	/**
	 * Returns true only after the row is written; on any exception it logs and returns false,
	 * which makes /report reply nothing. The time is sent as a decimal string into the bigint
	 * column.
	 */
	public boolean insertReport(String name, String text, String srv, Long time) {
		checkConnections();
		PreparedStatement insert = null;
		try {
			insert = this.conn.prepareStatement("INSERT INTO reports SET username=?, report=?, server=?, last_report=?");
			insert.setString(1, name);
			insert.setString(2, text);
			insert.setString(3, srv);
			insert.setString(4, time.toString());
			insert.executeUpdate();
			return true;
		} catch (Exception err) {
			this.plugin.log.warning("[REPORTING] SQL ERROR while inserting info: " + err);
			return false;
		} finally {
			if (insert != null) {
				try {
					insert.close();
				} catch (SQLException ignored) {
				}
			}
		}
	}

	/**
	 * Returns nothing; it merges each stored time into plugin.last_report keeping the maximum, so
	 * rows 1000 and 3000 with 2000 already cached leave 3000. With no rows the map is untouched.
	 */
	public void getLastReport(String name) {
		checkConnections();
		ResultSet rs = null;
		PreparedStatement st = null;
		try {
			st = this.conn.prepareStatement("SELECT last_report FROM reports WHERE username=?");
			st.setString(1, name);
			rs = st.executeQuery();
			// Every row for the user is read, and the map keeps the latest time.
			while (rs.next()) {
				// A value that fails to parse ends the loop, and the error is logged by the catch
				// below.
				Long time = Long.parseLong(rs.getString("last_report"));
				this.plugin.last_report.merge(name, time, Math::max);
			}
		} catch (Exception err) {
			this.plugin.log.warning("[REPORTING] SQL ERROR while getting info: " + err);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
				}
			}

		}
	}

	/**
	 * Safe to call when connecting never succeeded, since a null conn is skipped.
	 */
	public void closeConnection() {
		this.plugin.log.info("[REPORTING] Closing MySQL connection.");
		if (this.conn != null) {
			try {
				this.conn.close();
				this.plugin.log.info("[REPORTING] Closed.");
			} catch (SQLException e) {
				this.plugin.log.warning("[REPORTING] Error closing MySQL connection!");
			}
		}
	}
}
