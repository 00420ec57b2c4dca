/*
 * A plain stand-in for the BungeeCord proxy, which is not served here: it loads plug-ins through the
 * API's own PluginManager and hands them players' commands and disconnects. It opens no port.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("StandInProxy");
	private final Map<String, ProxiedPlayer> players = new HashMap<>();
	private final Map<String, List<String>> told = new HashMap<>();
	private final File pluginsFolder;
	private final PluginManager pluginManager;

	public StandInProxy(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/** Usage: StandInProxy PLUGINS_FOLDER, then console lines (see the README). */
	public static void main(String[] args) throws IOException {
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			String[] words = line.trim().split(" +");
			if (words[0].equals("join") && words.length > 2) {
				proxy.join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
			} else if (words[0].equals("quit") && words.length > 1) {
				proxy.quit(words[1]);
			} else if (words.length > 1 && words[1].startsWith("/")) {
				proxy.type(words[0], line.substring(line.indexOf('/') + 1));
			} else {
				System.out.println("join NAME SERVER [PERMISSION...] | NAME /COMMAND [ARGS...] | quit NAME | stop");
			}
		}
		proxy.stop();
	}

	public void join(String name, String serverName, String... permissions) {
		List<String> messages = new ArrayList<>();
		told.put(name, messages);
		ServerInfo info = fake(ServerInfo.class, (p, m, a) -> only(m, "getName", serverName));
		Server server = fake(Server.class, (p, m, a) -> only(m, "getInfo", info));
		players.put(name, fake(ProxiedPlayer.class, (p, m, a) -> {
			// Only sendMessage(String), hasPermission, getServer and getName are answered here.
			// Component messages and every other player method throw
			// UnsupportedOperationException, where a BungeeCord player supports them.
			if (m.getName().equals("sendMessage") && m.getParameterTypes()[0] == String.class) {
				System.out.println("[" + name + "] " + a[0]);
				messages.add((String) a[0]);
				return null;
			}
			if (m.getName().equals("hasPermission")) return Arrays.asList(permissions).contains(a[0]);
			if (m.getName().equals("getServer")) return server;
			return only(m, "getName", name);
		}));
	}

	public void type(String name, String commandLine) {
		pluginManager.dispatchCommand(players.get(name), commandLine);
	}

	public void quit(String name) {
		pluginManager.callEvent(new PlayerDisconnectEvent(players.get(name)));
		players.remove(name);
	}

	/** What the player was told since joining. */
	public List<String> told(String name) {
		return told.get(name);
	}

	private static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("not part of the stand-in proxy");
	}

	private static Object only(Method method, String name, Object answer) {
		if (!method.getName().equals(name)) throw unsupported();
		return answer;
	}

	@Override
	public void stop() {
		// Only calls each plug-in's onDisable. BungeeCord's stop also disconnects players, cancels
		// plug-in tasks and ends the process.
		for (Plugin plugin : pluginManager.getPlugins()) plugin.onDisable();
	}

	@Override public String getName() { return "StandInProxy"; }
	@Override public String getVersion() { return "stand-in"; }
	/**
	 * Returns the key and arguments as given, not a message from BungeeCord's translation bundle.
	 */
	@Override public String getTranslation(String name, Object... args) { return name + " " + Arrays.toString(args); }
	@Override public Logger getLogger() { return logger; }
	@Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	@Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public File getPluginsFolder() { return pluginsFolder; }
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	/**
	 * The returned config answers only isLogCommands, always with false; any other config method
	 * throws.
	 */
	@Override public ProxyConfig getConfig() { return fake(ProxyConfig.class, (p, m, a) -> only(m, "isLogCommands", false)); }

	/**
	 * This and every method below throw UnsupportedOperationException, where BungeeCord answers
	 * them, for example with its scheduler or console.
	 */
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
	@Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
	@Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
	@Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
	@Override public void stop(String reason) { throw unsupported(); }
	@Override public void registerChannel(String channel) { throw unsupported(); }
	@Override public void unregisterChannel(String channel) { throw unsupported(); }
	@Override public Collection<String> getChannels() { throw unsupported(); }
	@Override public String getGameVersion() { throw unsupported(); }
	@Override public int getProtocolVersion() { throw unsupported(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	@Override public CommandSender getConsole() { throw unsupported(); }
	@Override public TaskScheduler getScheduler() { throw unsupported(); }
	@Override public int getOnlineCount() { throw unsupported(); }
	@Override public void broadcast(String message) { throw unsupported(); }
	@Override public void broadcast(BaseComponent... message) { throw unsupported(); }
	@Override public void broadcast(BaseComponent message) { throw unsupported(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw unsupported(); }
	@Override public Title createTitle() { throw unsupported(); }
	@Override public Unsafe unsafe() { throw unsupported(); }
}
