/*
 * A proxy plugin that takes player reports. On enable it copies the bundled config.yml if none
 * exists, loads it, opens the database through the MySQL helper, and registers /report, /admins
 * and a disconnect listener. /report checks the text length, reloads the sender's latest report
 * time from the database into last_report, enforces a cooldown in minutes, stores the report and
 * alerts staff. The config must be loaded before connecting, because MySQL reads its connection
 * settings from the configuration field.
 */
package lt.jalvanex.reporting;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {

	/**
	 * Stays null until onEnable loads the file, so nothing may read it earlier.
	 */
	Configuration configuration = null;
	/**
	 * Player name mapped to epoch millis of their latest stored report; filled by
	 * MySQL.getLastReport and emptied per player on disconnect.
	 */
	public Map<String, Long> last_report = new ConcurrentHashMap<String, Long>();
	public Logger log = Logger.getLogger("Minecraft");

	public MySQL sql;


	public void onEnable() {
		getLogger().info("Plugin is loading!");
		// The helper is built before the config is loaded but connects only below, once
		// configuration is set.
		this.sql = new MySQL(this);
		// Runs first so config.yml exists on first start before it is loaded.
		saveDefaults();
		try {
			this.configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			throw new RuntimeException("Unable to load configuration file", e);
		}
		sql.connectToMySQL();
		getProxy().getPluginManager().registerListener(this, this);
		getProxy().getPluginManager().registerCommand(this, new Command("report") {
			@Override
			public void execute(CommandSender sender, String[] args) {
				// With no database connection, or from the console, the command replies nothing at all.
				if (sql.conn == null || !(sender instanceof ProxiedPlayer)) return;
				if (args.length > 0) {
					// The joined text must be longer than the minimum and at most the maximum:
					// with min 5 and max 100, 5 characters are rejected and 6 accepted.
					if (Misc.buildString(args, " ").length() <= configuration.getInt("General-settings.max-report-length") && Misc.buildString(args, " ").length() > configuration.getInt("General-settings.min-report-length")) {
						// Reloads the stored time so the cooldown holds after the map entry was
						// dropped on disconnect.
						sql.getLastReport(sender.getName());
						// Allowed when no time is known or more whole minutes than the delay have
						// passed: with delay 5, 6 minutes passes and 5 minutes fails.
						if (!last_report.containsKey(sender.getName()) || minutesAgo(last_report.get(sender.getName())) > configuration.getInt("General-settings.delay")) {
							// If storing fails the sender gets no reply and staff are not alerted.
							if (!sql.insertReport(sender.getName(), Misc.buildString(args, " "), ((ProxiedPlayer) sender).getServer().getInfo().getName(), System.currentTimeMillis())) return;
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configuration.getString("Messages.reported")));
							// Every online player with rs.admin sees the alert, including the
							// reporter if they hold it.
							for (ProxiedPlayer pp : Main.this.getProxy().getPlayers()) {
								if (pp.hasPermission("rs.admin")) {
									pp.sendMessage(ChatColor.RED + "THE PLAYER: " + ChatColor.GOLD + sender.getName() + ChatColor.RED + " REPORTS: " + ChatColor.GOLD + Misc.buildString(args, " ")
											+ ChatColor.RED + " IN SERVER: " + ChatColor.GOLD + ((ProxiedPlayer) sender).getServer().getInfo().getName());
								}
							}
						} else {
							sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configuration.getString("Messages.time-error")));
						}
					} else {
						// Substitutes the configured bounds for the %max and %min placeholders.
						sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configuration.getString("Messages.errormsg").replaceAll("%max", configuration.getInt("General-settings.max-report-length")+"").replaceAll("%min", configuration.getInt("General-settings.min-report-length")+"")));
					}
				} else {
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configuration.getString("Messages.use-msg")));
				}
			}
		});
		// No permission or sender-type check, so the console can use it too.
		getProxy().getPluginManager().registerCommand(this, new Command("admins") {
			public void execute(CommandSender sender, String[] args) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', configuration.getString("Messages.admins-header")));
				for(String s : configuration.getStringList("Admins")){
					sender.sendMessage(ChatColor.GREEN + "- " + ChatColor.translateAlternateColorCodes('&', s));
				}
			}
		});
	}

	/**
	 * Whole minutes since the given time, truncated: 299999 ms ago gives 4.
	 */
	public int minutesAgo(long time) {
		long differenceInMillis = System.currentTimeMillis() - time;
		long differenceInMinutes = differenceInMillis / 1000 / 60;
		return (int) differenceInMinutes;
	}

	public void saveDefaults() {
		if (!getDataFolder().exists()) {
			// Creates only the last folder level, not missing parents.
			getDataFolder().mkdir();
		}
		File file = new File(getDataFolder(), "config.yml");
		if (!file.exists()) {
			try {
				// Makes the empty file, then fills it with the jar's bundled config.yml.
				file.createNewFile();
				try (InputStream is = getResourceAsStream("config.yml");
						OutputStream os = new FileOutputStream(file)) {
					ByteStreams.copy(is, os);
				}
			} catch (IOException e) {
				throw new RuntimeException("Unable to create configuration file", e);
			}
		}
	}

	@EventHandler
	public void onQuit(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		// Only frees memory; the next /report reloads the time from the database.
		if (last_report.containsKey(p.getName())) last_report.remove(p.getName());
	}

	public void onDisable() {
		getLogger().info("Disabling!");
		// closeConnection skips closing when no connection was made.
		sql.closeConnection();
	}
}
