// Stand-in for the platform's high availability bulletin board service: an in-process board.
// Boards are found by name and shared by every factory instance of the JVM; each server keeps
// one post per subject, and every subscriber of a subject is told all current posts (in order,
// on the board's own thread) whenever one changes. Handed out through an OSGi ComponentFactory:
// newInstance(props) with boot.helpers, epoch.override and optionally server.name (default: the
// framework property server.name).
package stubs.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

public class InProcessBulletinBoardFactory implements BulletinBoardFactory {

  private static final Map<String, Board> BOARDS = new HashMap<String, Board>();

  private String serverName;
  private String[] bootHelpers;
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
  }

  protected void deactivate() {
    stop();
  }

  public synchronized BulletinBoard findBulletinBoard(String name) {
    Board board;
    synchronized (BOARDS) {
      board = BOARDS.get(name);
      if (board == null) {
        board = new Board(name);
        BOARDS.put(name, board);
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

  /** A board shared by every server of one name. */
  static final class Board {
    final String name;
    final ExecutorService notifier;
    final Map<SubjectInfo, Map<String, SubjectValue>> posts = new HashMap<SubjectInfo, Map<String, SubjectValue>>();
    long versions;
    final Map<SubjectInfo, List<Subscription>> subscriptions = new HashMap<SubjectInfo, List<Subscription>>();

    Board(String name) {
      this.name = name;
      this.notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bulletin board " + name);
        t.setDaemon(true);
        return t;
      });
    }

    /** Called with the board locked: queues the subject's current posts for its subscribers. */
    void changed(SubjectInfo subject, List<Subscription> to) {
      List<SubjectValue> values = new ArrayList<SubjectValue>();
      for (SubjectValue v : posts.get(subject).values()) {
        if (v != null) {
          values.add(v);
        }
      }
      final SubjectValue[] svs = values.toArray(new SubjectValue[values.size()]);
      for (final Subscription s : new ArrayList<Subscription>(to)) {
        notifier.execute(() -> {
          if (!s.closed) {
            s.events.updated(s, svs);
          }
        });
      }
    }
  }

  final class Subscription implements SubjectSubscription {
    final Board board;
    final SubjectInfo subject;
    final SubjectSubscriptionEvents events;
    volatile boolean closed;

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
        board.subscriptions.get(subject).remove(this);
      }
    }
  }

  final class Post implements SubjectPost {
    final Board board;
    final SubjectInfo subject;
    final String server;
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
        board.posts.get(subject).put(server, new SubjectValue(server, value.clone(), ++board.versions));
        board.changed(subject, board.subscriptions.get(subject));
      }
    }

    public void close() throws SubjectPostClosedException {
      synchronized (board) {
        if (closed) {
          throw new SubjectPostClosedException(subject.toString());
        }
        closed = true;
        board.posts.get(subject).remove(server);
        board.changed(subject, board.subscriptions.get(subject));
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
      synchronized (board) {
        if (!board.posts.containsKey(subject)) {
          board.posts.put(subject, new LinkedHashMap<String, SubjectValue>());
          board.subscriptions.put(subject, new ArrayList<Subscription>());
        }
      }
      return subject;
    }

    public SubjectPost createPost(SubjectInfo subject) throws HAParameterRejectedException, DuplicatePostException {
      synchronized (board) {
        check(subject);
        Map<String, SubjectValue> p = board.posts.get(subject);
        if (p.containsKey(serverName)) {
          throw new DuplicatePostException(serverName + " already posts on " + subject);
        }
        p.put(serverName, null);
        Post post = new Post(board, subject, serverName);
        myPosts.add(post);
        return post;
      }
    }

    public SubjectSubscription subscribe(SubjectInfo subject, SubjectSubscriptionEvents events) throws HAParameterRejectedException {
      synchronized (board) {
        check(subject);
        Subscription s = new Subscription(board, subject, events);
        board.subscriptions.get(subject).add(s);
        mySubscriptions.add(s);
        List<Subscription> one = new ArrayList<Subscription>();
        one.add(s);
        board.changed(subject, one);
        return s;
      }
    }

    private void check(SubjectInfo subject) throws HAParameterRejectedException {
      if (closed) {
        throw new HAParameterRejectedException("The bulletin board " + board.name + " is closed");
      }
      if (subject == null || !board.posts.containsKey(subject)) {
        throw new HAParameterRejectedException("Unknown subject " + subject);
      }
    }

    public void close() {
      synchronized (board) {
        closed = true;
        for (Subscription s : mySubscriptions) {
          if (!s.closed) {
            s.closed = true;
            board.subscriptions.get(s.subject).remove(s);
          }
        }
        for (Post p : myPosts) {
          if (!p.closed) {
            p.closed = true;
            board.posts.get(p.subject).remove(p.server);
            board.changed(p.subject, board.subscriptions.get(p.subject));
          }
        }
        mySubscriptions.clear();
        myPosts.clear();
      }
    }
  }
}
