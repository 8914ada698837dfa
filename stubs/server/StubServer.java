/*
 * Stands in for the app's backend server: the TAB-separated line protocol of bank.core.net on
 * 127.0.0.1 (LOGIN, STATUS, FILES, MEMBERS, GROUP, SPEAKER, RESEND, DELETE, INVITE; ROOM pushes
 * after a login and to an invitee, CHANGED pushes to a room's members), with the room
 * (media) server stand-in RoomServer beside it. All data comes from one text file
 * (stubs/server/stub-data.txt). Alone, on ports 10038 and 10039:
 * mvn -B -q compile exec:java -Dexec.mainClass=server.StubServer -Dexec.classpathScope=compile (data file: stubs/server/stub-data.txt)
 */
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    static final int PAGE_SIZE = 10;

    static final class User {
        String id, login, password, name;
    }

    static final class Group {
        String id, name;
        List<String> members = new ArrayList<String>();
    }

    static final class Member {
        String id;
        boolean video;
        int order;
    }

    static final class Room {
        String id, groupId, ownerId, state, time;
        List<Member> members = new ArrayList<Member>();
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    /** per group: path|title|start|end[|thumb], newest first */
    final Map<String, List<String[]>> recordings = new LinkedHashMap<String, List<String[]>>();
    final List<Client> clients = new CopyOnWriteArrayList<Client>();
    RoomServer roomServer;
    String roomUri;
    private ServerSocket serverSocket;

    public static StubServer start(String dataFile, int linePort, int roomPort) throws Exception {
        final StubServer server = new StubServer();
        server.load(dataFile);
        server.roomUri = "ws://127.0.0.1:" + roomPort + "/room";
        server.roomServer = new RoomServer(new InetSocketAddress("127.0.0.1", roomPort));
        server.roomServer.start();
        server.serverSocket = new ServerSocket();
        server.serverSocket.setReuseAddress(true);
        server.serverSocket.bind(new InetSocketAddress("127.0.0.1", linePort));
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Client client = server.new Client(server.serverSocket.accept());
                        server.clients.add(client);
                        Thread t = new Thread(client);
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        }, "StubServer").start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/server/stub-data.txt", 10038, 10039);
        System.out.println("StubServer on 127.0.0.1:10038, rooms on 10039");
    }

    public void stop() {
        try {
            serverSocket.close();
            roomServer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dropConnections();
    }

    /** Closes every app connection, as a server restart or a network loss would. */
    public void dropConnections() {
        for (Client client : clients) {
            client.close();
        }
    }

    void load(String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("user\t")) {
                User u = new User();
                u.id = f[1];
                u.login = f[2];
                u.password = f[3];
                u.name = f[4];
                users.put(u.id, u);
            } else if (line.startsWith("group\t")) {
                Group g = new Group();
                g.id = f[1];
                g.name = f[2];
                for (String id : f[3].split(",")) {
                    g.members.add(id);
                }
                groups.put(g.id, g);
                recordings.put(g.id, new ArrayList<String[]>());
            } else if (line.startsWith("room\t")) {
                Room r = new Room();
                r.id = f[1];
                r.groupId = f[2];
                r.ownerId = f[3];
                r.state = f[4];
                r.time = f[5];
                for (String spec : f[6].split(",")) {
                    String[] s = spec.split(":");
                    Member m = new Member();
                    m.id = s[0];
                    m.video = s[1].equals("1");
                    m.order = Integer.parseInt(s[2]);
                    r.members.add(m);
                }
                rooms.put(r.id, r);
            } else if (line.startsWith("rec\t")) {
                recordings.get(f[1]).add(java.util.Arrays.copyOfRange(f, 2, f.length));
            }
        }
        for (List<String[]> list : recordings.values()) {
            list.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
        }
    }

    /** P ROOM selfId groupId groupName roomUri roomId discussionId targetHead targetName state time num number isSelfCreated */
    String roomPush(Room r, String selfId) {
        User owner = users.get(r.ownerId);
        return join("P", "ROOM", selfId, r.groupId, groups.get(r.groupId).name, roomUri, r.id, r.id, "", owner.name,
                r.state, r.time, String.valueOf(r.members.size()), owner.id, r.ownerId.equals(selfId) ? "1" : "0");
    }

    Member member(Room r, String id) {
        for (Member m : r.members) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    Member withOrder(Room r, int order) {
        for (Member m : r.members) {
            if (m.order == order) {
                return m;
            }
        }
        return null;
    }

    /** Sends the line to every connection of that user. */
    void pushTo(String userId, String line) {
        for (Client client : clients) {
            if (userId.equals(client.userId)) {
                client.send(line);
            }
        }
    }

    /** P CHANGED to the room's connected members. */
    void changed(Room r) {
        for (Member m : r.members) {
            pushTo(m.id, join("P", "CHANGED", r.id));
        }
    }

    static String join(String... fields) {
        return String.join("\t", fields);
    }

    final class Client implements Runnable {
        final Socket socket;
        PrintWriter out;
        String userId;

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String line) {
            out.print(line + "\n");
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void run() {
            try {
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    try {
                        synchronized (StubServer.this) {
                            handle(f);
                        }
                    } catch (Exception e) {
                        send(join("R", f[0], "fail"));
                    }
                }
            } catch (Exception e) {
                // connection gone
            } finally {
                clients.remove(this);
                close();
            }
        }

        void handle(String[] f) {
            switch (f[0]) {
                case "LOGIN": {
                    User u = null;
                    for (User each : users.values()) {
                        if (each.login.equals(f[1])) {
                            u = each;
                        }
                    }
                    if (u == null || !u.password.equals(f[2])) {
                        send(join("R", "LOGIN", "fail", "用户名或密码错误"));
                        return;
                    }
                    userId = u.id;
                    send(join("R", "LOGIN", "ok", u.id, u.name));
                    for (Room r : rooms.values()) {
                        for (Member m : r.members) {
                            if (m.id.equals(u.id)) {
                                send(roomPush(r, u.id));
                            }
                        }
                    }
                    return;
                }
                case "STATUS":
                    send(join("S", String.valueOf(System.currentTimeMillis())));
                    return;
                case "FILES": {
                    // FILES action groupId page last
                    List<String[]> list = recordings.get(f[2]);
                    if (list == null) {
                        send(join("R", "FILES", "fail", f[2]));
                        return;
                    }
                    int page = Integer.parseInt(f[3]);
                    StringBuilder reply = new StringBuilder(join("R", "FILES", "ok", f[2]));
                    for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < list.size() && i < page * PAGE_SIZE; i++) {
                        reply.append('\t').append(String.join("|", list.get(i)));
                    }
                    send(reply.append('\t').append(page).append('\t').append(list.size()).toString());
                    return;
                }
                case "MEMBERS": {
                    Room r = rooms.get(f[1]);
                    StringBuilder reply = new StringBuilder(join("R", "MEMBERS", "ok", r.id, r.ownerId));
                    for (Member m : r.members) {
                        reply.append('\t').append(String.join("|", m.id, users.get(m.id).name,
                                roomServer.isJoined(r.id, m.id) ? "1" : "0", m.video ? "1" : "0", String.valueOf(m.order)));
                    }
                    send(reply.toString());
                    return;
                }
                case "GROUP": {
                    Group g = groups.get(f[1]);
                    StringBuilder reply = new StringBuilder(join("R", "GROUP", "ok", g.id));
                    for (String id : g.members) {
                        reply.append('\t').append(id).append('|').append(users.get(id).name);
                    }
                    send(reply.toString());
                    return;
                }
                case "SPEAKER": {
                    // SPEAKER roomId STOP|UP|DOWN memberId: STOP turns its video off, UP/DOWN swap its
                    // order with the one before/after it
                    Room r = rooms.get(f[1]);
                    Member m = member(r, f[3]);
                    if (f[2].equals("STOP")) {
                        m.video = false;
                    } else {
                        Member other = withOrder(r, m.order + (f[2].equals("UP") ? -1 : 1));
                        if (other == null) {
                            send(join("R", "SPEAKER", "fail"));
                            return;
                        }
                        other.order = m.order;
                        m.order += f[2].equals("UP") ? -1 : 1;
                    }
                    send(join("R", "SPEAKER", "ok"));
                    changed(r);
                    return;
                }
                case "RESEND": {
                    // not connected: the push comes with its next login
                    Room r = rooms.get(f[1]);
                    if (member(r, f[2]) == null) {
                        send(join("R", "RESEND", "fail"));
                        return;
                    }
                    send(join("R", "RESEND", "ok"));
                    pushTo(f[2], roomPush(r, f[2]));
                    return;
                }
                case "DELETE": {
                    // DELETE roomId type memberId; the ones after it in the order move up
                    Room r = rooms.get(f[1]);
                    Member m = member(r, f[3]);
                    if (m == null) {
                        send(join("R", "DELETE", "fail"));
                        return;
                    }
                    r.members.remove(m);
                    for (Member each : r.members) {
                        if (m.order > 0 && each.order > m.order) {
                            each.order--;
                        }
                    }
                    send(join("R", "DELETE", "ok"));
                    changed(r);
                    pushTo(m.id, join("P", "CHANGED", r.id));
                    return;
                }
                case "INVITE": {
                    // a group member not yet in the room joins it without video or order
                    Room r = rooms.get(f[1]);
                    if (member(r, f[2]) != null || !groups.get(r.groupId).members.contains(f[2])) {
                        send(join("R", "INVITE", "fail"));
                        return;
                    }
                    Member m = new Member();
                    m.id = f[2];
                    m.order = -1;
                    r.members.add(m);
                    send(join("R", "INVITE", "ok"));
                    pushTo(m.id, roomPush(r, m.id));
                    changed(r);
                    return;
                }
                default:
                    send(join("R", f[0], "fail"));
            }
        }
    }
}
