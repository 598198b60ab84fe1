// Stand-in for the platform's high availability bulletin board service: a board shared by the
// processes of this machine through a directory (component setting "dir"; relative to the working
// directory; without it, a temporary directory of this process). A board is a folder, a subject a
// folder in it, and each server's post one file there ("<pid> <version>" and the posted bytes),
// written whole and renamed into place. Each process reads the subjects it subscribes to a few
// times a second (and at once after its own changes) and tells every subscriber all current posts,
// in order on the board's own thread, whenever one changed. A post whose process has ended is
// gone (a member leaves when its process ends). Handed out through an OSGi ComponentFactory:
// newInstance(props) with boot.helpers, epoch.override and optionally server.name (default: the
// framework property server.name).
package stubs.platform;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import com.ibm.wsspi.hamanager.HAParameterRejectedException;
import com.ibm.wsspi.hamanager.bboard.BulletinBoard;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardFactory;
import com.ibm.wsspi.hamanager.bboard.BulletinBoardScope;
import com.ibm.wsspi.hamanager.bboard.DuplicatePostException;
import com.ibm.wsspi.hamanager.bboard.SubjectInfo;
import com.ibm.wsspi.hamanager.bboard.SubjectPost;
import com.ibm.wsspi.hamanager.bboard.SubjectPostClosedException;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscription;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionClosedException;
import com.ibm.wsspi.hamanager.bboard.SubjectSubscriptionEvents;
import com.ibm.wsspi.hamanager.bboard.SubjectValue;

/**
 * Shares posts between processes on one machine through files in a directory, where the platform's
 * bulletin board spreads them among the members of a core group. Each findBulletinBoard call
 * returns a new View on the Board for that folder, kept in the static BOARDS map, so every factory
 * in a process shares one watcher thread per board. Posts are written as whole files under the
 * board lock. The watcher rereads subscribed subjects every 250 ms, or at once after a change in
 * this process, and calls a subscriber only when the versions it last saw differ.
 */
public class InProcessBulletinBoardFactory implements BulletinBoardFactory {

  private static final Map<File, Board> BOARDS = new HashMap<File, Board>();
  private static final long PID = ProcessHandle.current().pid();
  private static File processDir;

  private String serverName;
  private String[] bootHelpers;
  private File dir;
  private final List<View> views = new ArrayList<View>();

  public InProcessBulletinBoardFactory() {
  }

  public InProcessBulletinBoardFactory(String serverName) {
    this.serverName = serverName;
  }

  protected void activate(ComponentContext cc, Map<String, Object> props) {
    serverName = (String) props.get("server.name");
    if (serverName == null) {
      serverName = cc.getBundleContext().getProperty("server.name");
    }
    bootHelpers = (String[]) props.get("boot.helpers");
    if (props.get("dir") != null) {
      dir = new File((String) props.get("dir")).getAbsoluteFile();
    }
  }

  protected void deactivate() {
    stop();
  }

  public synchronized BulletinBoard findBulletinBoard(String name) {
    Board board;
    synchronized (BOARDS) {
      if (dir == null && processDir == null) {
        try {
          processDir = Files.createTempDirectory("bboard").toFile();
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
      File boardDir = new File(dir == null ? processDir : dir, encode(name));
      board = BOARDS.get(boardDir);
      if (board == null) {
        board = new Board(name, boardDir);
        BOARDS.put(boardDir, board);
      }
    }
    View view = new View(board);
    views.add(view);
    return view;
  }

  public synchronized void setBootHelperList(String[] helpers) {
    bootHelpers = helpers;
  }

  public synchronized void stop() {
    for (View v : views) {
      v.close();
    }
    views.clear();
  }

  static String encode(String name) {
    return URLEncoder.encode(name, StandardCharsets.UTF_8);
  }

  /** A board of one name, as this process sees it: its folder and this process's subscriptions. */
  static final class Board {
    final String name;
    final File dir;
    final List<Subscription> subscriptions = new ArrayList<Subscription>();
    long versions;
    boolean changed;

    Board(String name, File dir) {
      this.name = name;
      this.dir = dir;
      Thread t = new Thread(this::watch, "bulletin board " + name);
      t.setDaemon(true);
      t.start();
    }

    File subjectDir(SubjectInfo subject) {
      return new File(dir, encode(subject.toString()));
    }

    /** Called with the board locked: makes the watcher read the subjects now. */
    void changed() {
      changed = true;
      notifyAll();
    }

    /** A version larger than the post's last one and than any this process gave before. */
    long nextVersion() {
      versions = Math.max(versions + 1, System.currentTimeMillis());
      return versions;
    }

    void write(SubjectInfo subject, String server, long version, byte[] value) {
      File file = new File(subjectDir(subject), encode(server));
      File tmp = new File(file.getParentFile(), "." + file.getName() + "." + PID);
      try {
        byte[] head = (PID + " " + (value == null ? "-" : Long.toString(version)) + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + (value == null ? 0 : value.length));
        if (value != null) {
          System.arraycopy(value, 0, all, head.length, value.length);
        }
        Files.write(tmp.toPath(), all);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot post on " + subject + ": " + e, e);
      }
      changed();
    }

    void remove(SubjectInfo subject, String server) {
      new File(subjectDir(subject), encode(server)).delete();
      changed();
    }

    /** The current posts of a subject by server: [pid, version, value]; a null value is no post yet. */
    Map<String, Object[]> read(SubjectInfo subject) {
      Map<String, Object[]> posts = new LinkedHashMap<String, Object[]>();
      String[] names = subjectDir(subject).list();
      if (names == null) {
        return posts;
      }
      Arrays.sort(names);
      for (String n : names) {
        if (n.startsWith(".")) {
          continue;
        }
        File f = new File(subjectDir(subject), n);
        byte[] all;
        try {
          all = Files.readAllBytes(f.toPath());
        } catch (IOException gone) {
          continue;
        }
        int nl = 0;
        while (nl < all.length && all[nl] != '\n') {
          nl++;
        }
        String[] head = new String(all, 0, nl, StandardCharsets.UTF_8).split(" ");
        long pid = Long.parseLong(head[0]);
        // The platform drops a member's posts when that member leaves. Here a post is dropped, and
        // its file deleted, only once the process that wrote it is no longer alive on this
        // machine.
        if (pid != PID && !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
          f.delete();
          continue;
        }
        posts.put(URLDecoder.decode(n, StandardCharsets.UTF_8), new Object[] { pid, head[1].equals("-") ? 0L : Long.parseLong(head[1]),
            head[1].equals("-") ? null : Arrays.copyOfRange(all, Math.min(nl + 1, all.length), all.length) });
      }
      return posts;
    }

    /** The board's thread: tells each subscription the subject's posts whenever they changed. */
    void watch() {
      while (true) {
        List<Subscription> subs;
        synchronized (this) {
          if (!changed) {
            try {
              wait(250);
            } catch (InterruptedException e) {
              return;
            }
          }
          changed = false;
          subs = new ArrayList<Subscription>(subscriptions);
        }
        Map<SubjectInfo, Map<String, Object[]>> read = new HashMap<SubjectInfo, Map<String, Object[]>>();
        for (Subscription s : subs) {
          Map<String, Object[]> posts = read.computeIfAbsent(s.subject, this::read);
          List<SubjectValue> values = new ArrayList<SubjectValue>();
          Map<String, Long> seen = new HashMap<String, Long>();
          for (Map.Entry<String, Object[]> p : posts.entrySet()) {
            if (p.getValue()[2] != null) {
              values.add(new SubjectValue(p.getKey(), (byte[]) p.getValue()[2], (Long) p.getValue()[1]));
              seen.put(p.getKey(), (Long) p.getValue()[1]);
            }
          }
          if (!s.closed && !seen.equals(s.seen)) {
            s.seen = seen;
            try {
              s.events.updated(s, values.toArray(new SubjectValue[values.size()]));
            } catch (RuntimeException e) {
              Logger.getLogger(InProcessBulletinBoardFactory.class.getName()).log(Level.WARNING, "A subscriber of " + s.subject + " failed", e);
            }
          }
        }
      }
    }
  }

  final class Subscription implements SubjectSubscription {
    final Board board;
    final SubjectInfo subject;
    final SubjectSubscriptionEvents events;
    volatile boolean closed;
    Map<String, Long> seen;

    Subscription(Board board, SubjectInfo subject, SubjectSubscriptionEvents events) {
      this.board = board;
      this.subject = subject;
      this.events = events;
    }

    public void close() throws SubjectSubscriptionClosedException {
      synchronized (board) {
        if (closed) {
          throw new SubjectSubscriptionClosedException(subject.toString());
        }
        closed = true;
        board.subscriptions.remove(this);
      }
    }
  }

  final class Post implements SubjectPost {
    final Board board;
    final SubjectInfo subject;
    final String server;
    long version;
    boolean closed;

    Post(Board board, SubjectInfo subject, String server) {
      this.board = board;
      this.subject = subject;
      this.server = server;
    }

    public void updatePost(byte[] value) throws SubjectPostClosedException {
      synchronized (board) {
        if (closed) {
          throw new SubjectPostClosedException(subject.toString());
        }
        version = board.nextVersion();
        board.write(subject, server, version, value.clone());
      }
    }

    public void close() throws SubjectPostClosedException {
      synchronized (board) {
        if (closed) {
          throw new SubjectPostClosedException(subject.toString());
        }
        closed = true;
        board.remove(subject, server);
      }
    }
  }

  /** One server's handle on a board. */
  final class View implements BulletinBoard {
    final Board board;
    final List<Post> myPosts = new ArrayList<Post>();
    final List<Subscription> mySubscriptions = new ArrayList<Subscription>();
    boolean closed;

    View(Board board) {
      this.board = board;
    }

    public SubjectInfo createSubject(BulletinBoardScope scope, String subjectName) throws HAParameterRejectedException {
      if (scope == null || subjectName == null || subjectName.length() == 0) {
        throw new HAParameterRejectedException("A subject needs a scope and a name");
      }
      SubjectInfo subject = new SubjectInfo(scope, subjectName);
      board.subjectDir(subject).mkdirs();
      return subject;
    }

    public SubjectPost createPost(SubjectInfo subject) throws HAParameterRejectedException, DuplicatePostException {
      synchronized (board) {
        check(subject);
        if (board.read(subject).containsKey(serverName)) {
          throw new DuplicatePostException(serverName + " already posts on " + subject);
        }
        board.write(subject, serverName, 0, null);
        Post post = new Post(board, subject, serverName);
        myPosts.add(post);
        return post;
      }
    }

    public SubjectSubscription subscribe(SubjectInfo subject, SubjectSubscriptionEvents events) throws HAParameterRejectedException {
      synchronized (board) {
        check(subject);
        Subscription s = new Subscription(board, subject, events);
        board.subscriptions.add(s);
        mySubscriptions.add(s);
        board.changed();
        return s;
      }
    }

    private void check(SubjectInfo subject) throws HAParameterRejectedException {
      if (closed) {
        throw new HAParameterRejectedException("The bulletin board " + board.name + " is closed");
      }
      if (subject == null || !board.subjectDir(subject).isDirectory()) {
        throw new HAParameterRejectedException("Unknown subject " + subject);
      }
    }

    public void close() {
      synchronized (board) {
        closed = true;
        for (Subscription s : mySubscriptions) {
          if (!s.closed) {
            s.closed = true;
            board.subscriptions.remove(s);
          }
        }
        for (Post p : myPosts) {
          if (!p.closed) {
            p.closed = true;
            board.remove(p.subject, p.server);
          }
        }
        mySubscriptions.clear();
        myPosts.clear();
      }
    }
  }
}
