/*
 * Finds a setup bundle that holds a named entry, first on the class path and then at an optional
 * extra path. It loads the Setup*Configuration classes inside that bundle, and then walks the
 * bundle's nodes with a SetupAction. open picks and keeps the bundle, map builds nodeHash from it,
 * and execute visits the mapped nodes, so calls must come in that order; close releases the
 * bundle. The tree acts as the root SetupNode, so most node queries return fixed answers: it is a
 * directory, a node and a tree, with no stream, map or items and a size of 0.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SetupTree implements SetupNode {
  /**
   * Set only by selectBundle, once a bundle both holds the wanted entry and yields configurations;
   * getName and map read it, so they need a successful open first.
   */
  protected SetupBundle bundle = null;
  /**
   * Maps node paths to SetupNode objects and is filled only by map; every execute overload reads
   * it, so map must run first.
   */
  protected Hashtable nodeHash;

  protected SetupCtl ctl;

  public SetupTree(SetupCtl ctl) {
    this.ctl = ctl;
  }

  public void close() throws IOException {
    if (bundle != null) {
      bundle.close();
      bundle = null;
    }
  }

  public int execute(SetupAction action, boolean selectedOnly) {
    // Starts at -3, the same value execute(path, ...) gives for an unknown path, and is folded
    // with each node's status through SetupBlock.coalesce; with no nodes it is returned unchanged.
    int status = -3;

    // Hashtable enumeration has no defined order, so nodes are visited in no particular sequence.
    for (Enumeration it = nodeHash.elements(); it.hasMoreElements();) {
      try {
        status = SetupBlock.coalesce(status, execute((SetupNode)it.nextElement(), action, selectedOnly));
      }
      catch (NoSuchElementException nsee) {
        // ignore this, as it should never happen
      }
    }

    return status;
  }

  protected int execute(SetupNode node, SetupAction action,
                        boolean selectedOnly) {
    // let the criteria decide what to do with the node
    int status = action.enter(node);
    // Any status other than 0 from enter skips the node's items and leave, and is returned as the
    // node's status.
    if (status == 0) {
      // process each item of the node
      SetupEnum leaves = node.items(selectedOnly);
      for (; leaves.hasMoreElements();) {
        try {
          action.process((SetupItem)leaves.nextElement());
        }
        catch (NoSuchElementException e) {
          // ignore this exception -- it should never happen
        }
      }
      leaves.close();

      // let the criteria finish with the node
      status = action.leave();
    }

    return status;
  }

  public int execute(String path, SetupAction action, boolean selectedOnly) {
    SetupNode node;
    if ( (node = (SetupNode)nodeHash.get(path)) != null)
      return execute(node, action, selectedOnly);
    else
      return -3;
  }

  /**
   * Returns null, not an empty array, when nothing is found; selectBundle relies on that to close
   * a bundle that has no configurations.
   */
  protected SetupConfiguration[] findConfigs(SetupBundle bundle) {
    SetupConfiguration[] configurations = null;
    try {
      Vector list = new Vector();

      for (Enumeration it = bundle.entries(); it.hasMoreElements(); ) {
        String entry = (String)it.nextElement();
        if (entry.startsWith("Setup")
            && entry.endsWith("Configuration.class")
            && ! entry.equals("SetupConfiguration.class")) {
          try {
            trace("config="+entry.substring(0, entry.length()-6));
            // Dropping the six characters of .class gives the class name, so
            // SetupDiskConfiguration.class becomes SetupDiskConfiguration, which is loaded and
            // built with its no-argument constructor; objects of other types are skipped.
            Object obj = Class.forName(entry.substring(0, entry.length()-6)).newInstance();
            if (obj instanceof SetupConfiguration) {
              SetupConfiguration config = (SetupConfiguration)obj;
              config.init(bundle);
              list.addElement(config);
            }
          }
          catch (ClassNotFoundException cnfe) {
            trace(" ... "+cnfe);
          }
          catch (InstantiationException ie) {
            trace(" ... "+ie);
          }
          catch (IllegalAccessException iae) {
            trace(" ... "+iae);
          }
        }
      }
      int i = list.size();
      if (i > 0) {
        configurations = new SetupConfiguration[i];
        list.copyInto(configurations);
      }
    }
    catch (Exception e) {
      // Any other exception, such as one from init, ends the scan, and the method returns null
      // even if some configurations were already loaded.
      trace(" ... "+e);
    }

    return configurations;
  }

  public boolean getDeletable() {
    return false;
  }

  public InputStream getInputStream() {
    return null;
  }

  public SetupMap getMap() {
    return null;
  }

  public String getName() {
    return bundle.getName();
  }

  public SetupNode getNode() {
    return null;
  }

  public String getParent() {
    // Resolves the bundle name against the working directory before taking its parent, so
    // lib/setup.jar run from /home/u gives /home/u/lib.
    return (new File( (new File(getName())).getAbsolutePath())).getParent();
  }

  public File getPath() {
    return new File(getName());
  }

  public long getSize() {
    return 0;
  }

  public boolean isDirectory() {
    return true;
  }

  public boolean isMap(SetupMap setupMap) {
    return false;
  }

  public boolean isNode() {
    return true;
  }

  public boolean isTree() {
    return true;
  }

  public SetupEnum items(boolean selectedOnly) {
    return null;
  }

  public SetupEnum leaves() {
    return null;
  }

  public File makePath(String path) {
    File file = new File(path);
    // A relative path is built on the user.dir property, so data/x with user.dir /opt/app becomes
    // /opt/app/data/x.
    if ( ! file.isAbsolute())
      file = new File(System.getProperty("user.dir"), path);
    return file;
  }

  public boolean map(Hashtable mapHash) throws IOException {
    // Needs a bundle from a successful open; the returned table replaces any earlier nodeHash.
    nodeHash = bundle.map(this, mapHash);

    // make sure all of the needed nodes are there
    for (Enumeration ite = mapHash.elements(); ite.hasMoreElements(); ) {
      try {
        SetupMap currentMap = (SetupMap)ite.nextElement();
        // Fails as soon as one requested map has no node of the same name; nodeHash keeps the new
        // table either way.
        if (nodeHash.get(currentMap.getName()) == null) {
          return false;
        }
      }
      catch (NoSuchElementException e) {
        // this exception should never happen
      }
    }

    return true;
  }

  protected SetupBundle matchBundle(String name, String path) {
    SetupBundle bundle = null;

    trace("classpath="+path+" ... "+name);

    // if this is a JAR or ZIP file...
    String lowerCase = path.toLowerCase();
    boolean isJar = lowerCase.endsWith(".jar");
    // Only paths ending in .jar or .zip, in any case, are tried, and anything else gives null;
    // their last four lower-case characters are passed to the bundle's open as its type.
    if (isJar || lowerCase.endsWith(".zip")) {
      try {
        // get the type
        String type = lowerCase.substring(lowerCase.length()-4);

        // if this is a JAR try to create a JAR bundle from it
        if (isJar) {
          try {
            // SetupJar is loaded by name, and any Throwable, including a missing class, leaves
            // bundle null so that the ZIP bundle is used instead.
            bundle = (SetupBundle)Class.forName("SetupJar").newInstance();
            bundle.open(path, type);
          }
          catch (Throwable t) {
            bundle = null;
          }
        }

        // if the JAR bundle failed, then use a ZIP bundle
        if (bundle == null) {
          bundle = (SetupBundle)Class.forName("SetupZip").newInstance();
          bundle.open(path, type);
        }

        // see if this bundle contains the specified entry
        boolean match = false;
        for (Enumeration it = bundle.entries(); it.hasMoreElements(); ) {
          // Entries are compared with equals, so name must match an entry exactly, case included.
          if (it.nextElement().equals(name)) {
            match = true;
            break;
          }
        }
        if (match) {
          trace("matchBundle returns "+bundle);
        }
        else {
          // A bundle without the entry is closed and dropped, so the caller can try the next path.
          bundle.close();
          bundle = null;
        }
      }
      catch (Exception e) {
        // Any failure, including in opening the ZIP bundle, is reported as no match.
        bundle = null;
      }
    }

    return bundle;
  }

  public SetupEnum nodes() {
    return null;
  }

  public SetupConfiguration[] open(String name) {
    SetupConfiguration[] config = null;
    String cp = System.getProperty("java.class.path");
    // Walks java.class.path one entry at a time and stops at the first bundle that yields
    // configurations.
    for (int ci=0; config == null && ci < cp.length();) {
      int ni = cp.indexOf(File.pathSeparatorChar, ci);
      // indexOf gives -1 after the last separator, so the final entry runs to the end; with a:b
      // and ':' the entries are a, from 0 to 1, then b, from 2 to 3.
      if (ni < ci)
        ni = cp.length();
      config = selectBundle(name, cp.substring(ci, ni));
      ci = ni + 1;
    }
    return config;
  }

  public SetupConfiguration[] open(String name, String path) {
    SetupConfiguration[] config = open(name);
    // The extra path is tried only when no class path entry gave configurations.
    if (config == null && path != null)
      config = selectBundle(name, path);
    return config;
  }

  protected SetupConfiguration[] selectBundle(String name, String path) {
    SetupConfiguration[] configurations = null;
    SetupBundle bundle = matchBundle(name, path);
    if (bundle != null) {
      configurations = findConfigs(bundle);
      if (configurations != null) {
        // Keeps the bundle only when it yields configurations; otherwise it is closed here.
        this.bundle = bundle;
      }
      else {
        try {
          bundle.close();
        }
        catch (IOException ioe) {
          // ignore this - we are throwing away our bundle anyway
        }
      }
    }
    return configurations;
  }

  public void trace(String msg) {
    ctl.trace(msg);
  }

  public int writeStream(OutputStream os) throws IOException {
    return -1;
  }
}
