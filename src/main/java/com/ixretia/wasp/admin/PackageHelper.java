package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.ixretia.wasp.PreferencesConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.config.IConfigurator;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;

/**
 * Helper for common functions on packages.
 */
public class PackageHelper {

    private final static Category log = Category.getCategory("com.ixretia.wasp.admin.PackageHelper");

    /** Path to deployment descriptor file */
    public static final String DD_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("package.xml").toString();
    public static final String DD_CACHE_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("package.cache").toString();
    /** Work path */
    public static final String DD_IGNORE_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("package.ignore").toString();

    /** Path to deployment descriptor URL */
    public static final String DD_URL_PATH = "WASP-INF/package.xml";
    /**
     * URL and jar-entry forms always use '/'. The *_FILE_PATH forms above use the platform
     * separator for File paths.
     */
    public static final String DD_CACHE_URL_PATH = "WASP-INF/package.cache";

    public static final String DD_FILE_NAME = "package.xml";
    public static final String DD_CACHE_FILE_NAME = "package.cache";

    /** Path to WASP configuration file */
    public static final String WASP_CONFIG_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("wasp.xml").toString();
    /** Path to WASP configuration cache */
    public static final String WASP_CACHE_CONFIG_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("wasp.cache").toString();
    /** Configuration file ignore path */
    public static final String WASP_IGNORE_CONFIG_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("wasp.ignore").toString();

    /** Path to WASP configuration file URL */
    public static final String WASP_CONFIG_URL_PATH = "WASP-INF/wasp.xml";

    public static final String WASP_CONFIG_FILE_NAME = "wasp.xml";
    public static final String WASP_CACHE_CONFIG_FILE_NAME = "wasp.cache";

    public static final String WASP_CLASSES_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("classes").toString();
    public static final String WASP_CLASSES_URL_PATH = "WASP-INF/classes";
    public static final String WASP_LIB_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("lib").toString();
    public static final String WASP_LIB_URL_PATH = "WASP-INF/lib";
    public static final String WASP_WSDL_FILE_PATH = new StringBuffer().append("WASP-INF").append(File.separator).append("wsdl").toString();
    public static final String WASP_WSDL_URL_PATH = "WASP-INF/wsdl";
    public static final String WASP_INF_URL_PATH = "WASP-INF/";
    public static final String POLICY_FILE_PATH =  new StringBuffer().append("WASP-INF").append(File.separator).append("policy.xml").toString();
    public static final String POLICY_URL_PATH = "WASP-INF/policy.xml";

    public static final String PACKAGE_REPOSITORY_MODULE_NAME = "PackageRepository";

    /**
     * Lock files are named "lock." followed by a numeric suffix; LockFilter accepts any name
     * starting with "lock".
     */
    public static final String CLIENT_LOCK_FILE_NAME = "lock";

    /**
     * Waits advance in steps of STEP_TIME_WAIT milliseconds: 60000 / 10 gives at most 6000 sleeps
     * before giving up.
     */
    private static final int MAX_TIME_WAIT = 60000;
    private static final int STEP_TIME_WAIT = 10;

    public static final String CLIENT_CACHE_LOCK = "ClientCacheLock";

    public static String newName(String dir, String name) throws java.io.FileNotFoundException, java.io.IOException {
        return PackageHelper.newName(new File(dir), name);
    }

    /**
     * Find suffix for package directory. Package directory is identify by unique name.
     * If package with given name exists suffix is added.
     * @param dir WASP work directory
     * @param name Package name
     * @throws FileNotFoundException if directory not exists or is not directory
     * @throws IOException if directory is not readable
     * @return New string
     */
    public static String newName(File dir, String name) throws java.io.FileNotFoundException, java.io.IOException {
        if (! dir.exists()) {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir).append(" wasn't found").toString());
        }
        if (! dir.isDirectory()) {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir).append(" isn't directory").toString());
        }
        // A name is taken only if it is free both as a directory and as "<name>.jar". The counter
        // is appended without a separator. With "app" and "app1.jar" present, the candidates are
        // app, app1 and app2, and "app2" is returned. A name already ending in a digit, such as
        // "a1", continues as "a11", "a12".
        String toName = name;
        File toFile = new File(dir, toName);
        File toJarFile = new File(dir, new StringBuffer().append(toName).append(".jar").toString());
        int add = 1;
        while (toFile.exists() || toJarFile.exists()) { // directory with given name exists
            toName = new StringBuffer().append(name).append(Integer.toString(add)).toString();
            toFile = new File(dir, toName); // package directory
            toJarFile = new File(dir, new StringBuffer().append(toName).append(".jar").toString()); // package jar
            add++;
        }
        return toName;
    }

    /**
     * Find suffix for package directory. Package directory is identify by unique name.
     * If package with given name exists in either directory suffix is added.
     * @param dir1 First directory
     * @param dir2 Second directory
     * @param name Package name
     * @throws FileNotFoundException if directory not exists or is not directory
     * @throws IOException if directory is not readable
     * @return New string
     */
    public static String newName(File dir1, File dir2, String name) throws java.io.FileNotFoundException, java.io.IOException {
        // Same scheme as the single-directory variant, but a candidate is taken only if neither
        // directory holds it as a directory or as a jar. Both directories must exist and be
        // directories.
        if (dir1.exists() && dir2.exists()) {
            if (dir1.isDirectory() && dir2.isDirectory()) {
                String toName = name;
                File toFile1 = new File(dir1, toName);
                File toJarFile1 = new File(dir1, new StringBuffer().append(toName).append(".jar").toString()); // package jar
                File toFile2 = new File(dir2, toName); // package directory
                File toJarFile2 = new File(dir2, new StringBuffer().append(toName).append(".jar").toString()); // package jar
                int add = 1;
                while (toFile1.exists() || toJarFile1.exists() || toFile2.exists() || toJarFile2.exists()) { // directory with given name exists
                    toName = new StringBuffer().append(name).append(Integer.toString(add)).toString();
                    toFile1 = new File(dir1, toName);
                    toJarFile1 = new File(dir1, new StringBuffer().append(toName).append(".jar").toString()); // package jar
                    toFile2 = new File(dir2, toName); // package directory
                    toJarFile2 = new File(dir2, new StringBuffer().append(toName).append(".jar").toString()); // package jar
                    add++;
                }
                return toName;
            } else {
                throw new FileNotFoundException(new StringBuffer().append("").append(dir1).append(" or ").append(dir2).append(" isn't directory").toString());
            }
        } else {
            throw new FileNotFoundException(new StringBuffer().append("").append(dir1).append(" or ").append(dir2).append(" wasn't found").toString());
        }
    }

    /**
     * Create unit package. Pack directory and all its sub-directories to output stream.
     * @param fromDirectory Input directory
     * @param toStream Output stream
     * @param excludeEntysList List of entries that shouldn't be packed
     * @throws FileNotFoundException if directory not exists or is not directory
     * @throws IOException if directory is not readable or bytes cannot be written to the stream
     */
    public static void pack(String fromDirectory, JarOutputStream toStream, String[] excludeEntysList) throws java.io.FileNotFoundException, java.io.IOException {
        PackageHelper.pack(new File(fromDirectory), toStream, excludeEntysList);
    }

    /**
     * Create unit package. Pack directory and all its sub-directories to output stream.
     * @param fromDirectory Input directory
     * @param toStream Output stream
     * @param excludeEntysList List of entries that shouldn't be packed
     * @throws FileNotFoundException if directory not exists or is not directory
     * @throws IOException if directory is not readable or bytes cannot be written to the stream
     */
    public static void pack(File fromDirectory, JarOutputStream toStream, String[] excludeEntysList) throws java.io.FileNotFoundException, java.io.IOException {
        if ( !fromDirectory.exists() ) {
            throw new FileNotFoundException(new StringBuffer().append(fromDirectory).append(" wasn't found").toString());
        }
        if ( !fromDirectory.isDirectory() ) {
            throw new FileNotFoundException(new StringBuffer().append(fromDirectory).append(" isn't directory").toString());
        }
        // An empty context makes entry names relative to fromDirectory, and the root itself gets
        // no entry. One 1000-byte buffer is shared by the whole recursion.
        pack(fromDirectory, toStream, excludeEntysList, "", new byte[1000]);
    }

    /**
     * Packs recursively directory to the output stream using <code>JarOutputStream</code>.
     * @param dir Directory
     * @param toStream Output stream
     * @param excludeEntysList List of entries that shouldn't be packed
     * @param context Current context
     * @param buffer Buffer
     * @exception IOException if cannot write to stream
     */
    private static void pack(File dir, JarOutputStream toStream, String[] excludeEntysList, String context, byte[] buffer) throws java.io.IOException{
        File[] subDirs = dir.listFiles();
        FileInputStream fromStream = null;
        for ( int i = 0; i < subDirs.length; i++ ) {
            if ( subDirs[i].isDirectory() ) {
                // Directory entries end with '/'. Exclude names are compared case-insensitively
                // with the whole relative entry name. "WASP-INF/" therefore skips that directory
                // and, because recursion is skipped too, everything below it.
                String newEntry = new StringBuffer().append(context).append(subDirs[i].getName()).append('/').toString();
                if (!testExclude(excludeEntysList,newEntry)) {
                    // The empty directory entry is written and closed before recursing, so parent
                    // entries precede their children in the archive.
                    toStream.putNextEntry(new JarEntry(newEntry));
                    toStream.closeEntry();
                    pack(subDirs[i], toStream, excludeEntysList,newEntry,buffer);
                }
            } else {
                String newEntry = new StringBuffer().append(context).append(subDirs[i].getName()).toString();
                if (!testExclude(excludeEntysList,newEntry)) {
                    // The entry is closed only after a complete copy. If reading fails, the input
                    // file is closed and the exception propagates with the entry still open.
                    toStream.putNextEntry(new JarEntry(newEntry));
                    fromStream = new FileInputStream(subDirs[i]);
                    int read = 0;
                    try {
                        while ((read = fromStream.read(buffer)) > 0) {
                            toStream.write(buffer, 0, read);
                        }
                    } finally {
                        fromStream.close();
                    }
                    toStream.closeEntry();
                }
            }
        }
    }

    /**
     * Test if given entry is in exclude list
     * @param excludeEntysList List of entries that shouldn't be packed
     * @param entry Tested entry
     * @return <code>true</code> if entry is in exclude list
     */
    private static boolean testExclude(String[] excludeEntysList, String entry) {
        // A null list or a null entry excludes nothing.
        if ((excludeEntysList != null) && (entry != null)) {
            for (int i = 0; i < excludeEntysList.length; i++) {
                if (entry.equalsIgnoreCase(excludeEntysList[i])) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Create a package from an input stream. Unpack file from input stream to specified directory.
     * @param fromStream Input stream
     * @param toDirectory Target directory
     * @throws FileNotFoundException if fromStream or "to" directory isn't valid
     * @throws IOException if cannot write directory from stream
     */
    public static void unpack( JarInputStream fromStream, String toDirectory ) throws java.io.FileNotFoundException, java.io.IOException {
        PackageHelper.unpack(fromStream, new File(toDirectory));
    }

    /**
     * Create a package from an input stream. Unpack file from input stream to specified directory.
     * @param fromStream Input stream
     * @param toDirectory Target directory
     * @throws FileNotFoundException if fromStream or "to" directory isn't valid
     * @throws IOException if cannot write directory from stream
     */
    public static void unpack( JarInputStream fromStream, File toDirectory ) throws java.io.FileNotFoundException, java.io.IOException {
        unpack(fromStream, toDirectory, false, null);
    }

    /**
     * Unpacks the stream into the directory, replacing only changed files.
     * If flag <code>checkTimeStamps</code> is <code>true</code> then time stamp of each file is checked. If the
     * existing file is newer, it isn't overwritten, and files not contained in the stream are removed.
     * A list of suffixes that shouldn't be copied can be set (e.g. .old or .new).
     * @param fromStream Unpacked content
     * @param toDirectory Installation directory
     * @param checkTimeStamps flag if time stamps should be checked
     * @param excludeSuffix List of suffixes that won't be copied
     * @see #unpack(JarInputStream,File)
     */
    public static void unpack( JarInputStream fromStream, File toDirectory, boolean checkTimeStamps, String[] excludeSuffix) throws java.io.FileNotFoundException, java.io.IOException {
        JarEntry fromJarEntry = null;
        FileOutputStream toStream = null;
        File newFile = null;
        int read = 0;
        byte[] buffer = new byte[1000];
        // mkdir creates only the last level; if the parent is missing, the check below throws.
        if (!toDirectory.exists()) {
            toDirectory.mkdir();
        }
        if (!toDirectory.isDirectory()) {
            throw new FileNotFoundException(new StringBuffer().append(toDirectory).append(" isn't directory or can't be created").toString());
        }
        // change timestamps and check if file is changed already
        Set fromStreamFiles = new HashSet();
        // The trailing separator keeps a sibling that shares the prefix from passing the check
        // below. With target /w/app, an entry "../app2/x" resolves to /w/app2/x, which does not
        // start with "/w/app/".
        String targetPath = toDirectory.getCanonicalPath() + File.separator;
        while ( (fromJarEntry = fromStream.getNextJarEntry()) != null ) {
            // Directory entries are skipped, since createFileWithDirectories makes the directories
            // it needs. Suffixes such as ".old" are matched against the full entry name.
            if (!fromJarEntry.isDirectory() && !testExcludeForUnpack(excludeSuffix, fromJarEntry.getName())) {
                // skip entries that would be written outside the target directory
                if (!new File(toDirectory, fromJarEntry.getName()).getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                // there is time stamp in package and time stamp check is on
                File oldFile = null;
                if (checkTimeStamps) {
                    oldFile = new File(toDirectory, fromJarEntry.getName().replace('/', File.separatorChar));
                    // The path is recorded before the timestamp test, so a local file kept because
                    // it is newer still counts as part of the package and survives the cleanup
                    // pass. Entries skipped by suffix or by the target check are never recorded.
                    // With checkTimeStamps, their existing copies are therefore removed by that
                    // pass, apart from names ending in wasp.xml or wasp.cache.
                    fromStreamFiles.add(oldFile.getAbsolutePath());
                    // getTime() is -1 when the entry carries no time, so any existing file then
                    // counts as newer and is left untouched.
                    if (oldFile.exists() && oldFile.lastModified() > fromJarEntry.getTime()) {
                        continue;
                    }
                }
                // createFileWithDirectories splits on File.separatorChar, so jar entry names,
                // which always use '/', are converted first.
                newFile = createFileWithDirectories(fromJarEntry.getName().replace('/', File.separatorChar), toDirectory);
                // Opening the stream truncates any existing file, so the entry fully replaces the
                // old content.
                toStream = new FileOutputStream(newFile);
                try {
                    // The jar stream returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((read = fromStream.read(buffer)) > 0) {
                        toStream.write(buffer, 0, read);
                    }
                } finally {
                    toStream.close();
                }
            }
        }
        // maybe some file was deleted let's check.
        if (checkTimeStamps) { // check all unchanged files
            // Only the children are passed, so toDirectory itself is never deleted.
            File[] toDirectoryList = toDirectory.listFiles();
            for (int i = 0; i < toDirectoryList.length; i++) {
                updateDirectory(toDirectoryList[i], fromStreamFiles);
            }
        }
    }

    /**
     * Tests if entry should be copied depending on file suffixes in excludeSuffix list.
     * @param excludeSuffix List of suffixes that won't be copied
     * @param entry Entry name
     * @return <code>true</code> if entry is excluded
     */
    private static boolean testExcludeForUnpack(String[] excludeSuffix, String entry) {
        // Unlike testExclude, this matches suffixes and is case-sensitive. A null list excludes
        // nothing.
        if ((excludeSuffix != null) && (entry != null)) {
            for (int i = 0; i < excludeSuffix.length; i++) {
                if (entry.endsWith(excludeSuffix[i])) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Finds out which files was deleted from xar file and deletes it.
     * @param directory Tested directory
     * @param fromJarFiles List of unpacked files
     */
    private static void updateDirectory(File directory, Set fromJarFiles) {
        // Children are visited before the entry itself. A recorded file adds its parent to the
        // set, which keeps that parent, which in turn adds its own parent. For a recorded
        // a/b/c.txt the directories b and a are kept; a directory with no recorded descendant is
        // deleted with all its content.
        if (directory.isDirectory()) {
            File[] subDirs = directory.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                updateDirectory(subDirs[i], fromJarFiles);
            }
        }
        if (fromJarFiles.contains(directory.getAbsolutePath())) { // file was unpacked and has timestamp under control
            if (!fromJarFiles.contains(directory.getParentFile().getAbsolutePath())) {
                fromJarFiles.add(directory.getParentFile().getAbsolutePath());
            }
        } else { // file wasn't unpacked yet
            // WASP configuration files are kept
            if (!(directory.getAbsolutePath().endsWith("wasp.xml") || directory.getAbsolutePath().endsWith("wasp.cache"))) {
                // remove all files that are not stored in XAR
                PackageHelper.deleteDir(directory);
            }
        }
    }

    /**
     * Creates file with "to" directory in path. File is creates including determining directory.
     * @param filePath File path
     * @param directory Home directory
     * @throws FileNotFoundException if directory doesn't exists
     * @throws IOException if for some reason file wasn't created
     * @return Created file
     */
    public static File createFileWithDirectories(String filePath, File directory) throws java.io.FileNotFoundException, java.io.IOException {
        // A null directory is accepted; the path is then resolved against the current working
        // directory.
        if (directory != null && !directory.exists()) {
            throw new FileNotFoundException( new StringBuffer().append("Directory ").append(directory.getAbsolutePath()).append(" doesn't exist").toString() );
        }
        File file = directory;
        String token = "";
        // Splits at the last platform separator, so callers must pass paths using
        // File.separatorChar, not '/'. A path with no separator creates a file directly in
        // directory. A trailing separator creates only directories. Otherwise the parent part is
        // made with mkdirs and the last part is created as a file. Existing files are left as they
        // are, not truncated.
        int index = filePath.lastIndexOf(File.separatorChar);
        if ( index == (-1) ) {
            file = new File(file, filePath);
            if ( !file.exists() ) {
                if ( !file.createNewFile() ) {
                    throw new IOException(new StringBuffer().append("File ").append(file.getAbsolutePath()).append(" can't be created").toString());
                }
            }
        } else {
            if (index == (filePath.length()-1) ) {// we check only File.separatorChar symbol
                file = new File(file, filePath);
                if ( !file.exists() ) {
                    // mkdirs returns false for an existing directory, hence the exists test before
                    // it.
                    if ( !file.mkdirs() ) {
                        throw new IOException(new StringBuffer().append("Directory ").append(file.getAbsolutePath()).append(" can't be created").toString());
                    }
                }
            } else {
                token = filePath.substring( 0, index );
                file = new File( file, token );
                if ( !file.exists() ) {
                    if ( !file.mkdirs() ) {
                        throw new IOException(new StringBuffer().append("Directory ").append(file.getAbsolutePath()).append(" can't be created").toString());
                    }
                }
                token = filePath.substring( index+1, filePath.length() );
                file = new File(file, token);
                if ( !file.exists() ) {
                    if ( !file.createNewFile() ) {
                        throw new IOException(new StringBuffer().append("File ").append(file.getAbsolutePath()).append(" can't be created").toString());
                    }
                }
            }
        }
        return file;
    }

    /**
     * Delete given directory. Delete also all directory content.
     * @param dir Directory
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] subDirs = dir.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                deleteDir(subDirs[i]);
            }
        }
        dir.delete();
    }

    /**
     * Deletes the directory tree, removing only directories that are empty.
     * @param dir Directory
     */
    public static void deleteEmptyDir(File dir) {
        // Files are never removed. File.delete fails on a non-empty directory, so only directories
        // left empty after their children are processed disappear, bottom-up.
        if (dir.isDirectory()) {
            File[] subDirs = dir.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                deleteEmptyDir(subDirs[i]);
            }
            dir.delete();
        }
    }

    /**
     * Copy one directory to another. Copy all content.
     * @param fromDir source directory
     * @param toDir home directory
     * @param checkTimeStamps flag if time stamp should be checked
     * @param excludeSuffix list of suffixes to exclude
     * @throws IOException on I/O error
     */
    public static void copyDir(File fromDir, File toDir, boolean checkTimeStamps, String[] excludeSuffix) throws java.io.IOException {
        // Destination paths of copied files are collected. With checkTimeStamps, files in toDir
        // that have no source counterpart are then removed, except names ending in wasp.xml or
        // wasp.cache.
        Set fromDirFiles = new HashSet();
        PackageHelper.copyDir(fromDir, toDir, fromDirFiles, checkTimeStamps, excludeSuffix);
        if (checkTimeStamps) { // check all unchanged files
            File[] toDirectoryList = toDir.listFiles();
            for (int i = 0; i < toDirectoryList.length; i++) {
                updateDirectory(toDirectoryList[i], fromDirFiles);
            }
        }
    }

    private static void copyDir(File fromDir, File toDir, Set fromDirFiles, boolean checkTimeStamps, String[] excludeSuffix) throws java.io.IOException {
        File[] files = fromDir.listFiles();
        byte[] buffer = new byte[1000];
        FileInputStream fromFileStream;
        FileOutputStream toFileStream;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                // The target subdirectory is created lazily, only when a file is about to be
                // copied into it. A source directory without copyable files therefore produces no
                // target directory.
                copyDir(files[i], new File(toDir, files[i].getName()), fromDirFiles, checkTimeStamps, excludeSuffix);
            } else {
                int read = 0;
                File oldFile = files[i];
                File newFile = null;
                if (!testExcludeForUnpack(excludeSuffix, files[i].getName())) {
                    if (!toDir.exists()) {
                        toDir.mkdirs();
                    }
                    if (!toDir.isDirectory()) {
                        throw new FileNotFoundException(new StringBuffer().append(toDir).append(" isn't directory or can't be created").toString());
                    }
                    if (checkTimeStamps) {
                        File fromDirFile = new File(toDir, oldFile.getName());
                        // The recorded path is the one in toDir, which is what updateDirectory
                        // compares against.
                        fromDirFiles.add(fromDirFile.getAbsolutePath());
                        // A destination file newer than its source is kept.
                        if (fromDirFile.exists() && fromDirFile.lastModified() > oldFile.lastModified()) {
                            continue;
                        }
                    }
                    fromFileStream = new FileInputStream(oldFile);
                    try {
                        // A bare file name is passed, so this only creates the file in toDir if
                        // absent; the stream opened next truncates it.
                        newFile = createFileWithDirectories(oldFile.getName(), toDir);
                        toFileStream = new FileOutputStream(newFile);
                        try {
                            while ((read = fromFileStream.read(buffer)) > 0) {
                                toFileStream.write(buffer, 0, read);
                            }
                        } finally {
                            toFileStream.close();
                        }
                    } finally {
                        fromFileStream.close();
                    }
                }
            }
        }
    }

    /**
     * Across the whole application directory tree, renames every wasp.xml to wasp.cache and every
     * package.xml to package.cache. Names are matched case-insensitively and rename results are
     * not checked.
     */
    public static void cacheClientPackages(IConfigurator configurator) throws WaspInternalException {
        File toDir = getApplicationDirectory(configurator);
        File[] fromDirFileList = toDir.listFiles();
        for (int i=0; i< fromDirFileList.length; i++) {
            PackageHelper.renameToCache(fromDirFileList[i]);
        }

    }

    /**
     * Children are handled before their parent.
     */
    private static void renameToCache(File f) {
        if (f.isDirectory()) {
            File[] subDirs = f.listFiles();
            for (int i = 0; i < subDirs.length; i++) {
                renameToCache(subDirs[i]);
            }
        }
        if (f.getName().equalsIgnoreCase(WASP_CONFIG_FILE_NAME)) {
            f.renameTo(new File(f.getParentFile(), WASP_CACHE_CONFIG_FILE_NAME));
        }
        if (f.getName().equalsIgnoreCase(DD_FILE_NAME)) {
            f.renameTo(new File(f.getParentFile(),DD_CACHE_FILE_NAME));
        }
    }

    /**
     * Reads the deployment descriptor (package.xml) stored inside the given jar file.
     */
    public static DeploymentDescriptor getDeploymentDescriptorFromJar( Builder builder, File jarFile ) throws DeploymentException {
        try{
            // Produces a URL of the form "jar:file:/dir/x.jar!/WASP-INF/package.xml". Entry paths
            // inside jar URLs always use '/', hence DD_URL_PATH.
            return builder.read( new StringBuffer().append("jar:").append(jarFile.toURL()).append("!/").append(DD_URL_PATH).toString() );
        }
        catch ( MalformedURLException e ){
            throw new DeploymentException(e);
        }
    }


    /**
     * Computes unit context from deployment descriptor URI, unit URI and context
     * of unit including archive - package.xml
     */
    public static String getContextFromLocation(String uriPackage, String contextPackage, String uriUnknownPackage) {
        // Worked example: uriPackage "file:/w/app/ctx/pkg/WASP-INF/package.xml" with
        // contextPackage "ctx" gives app "file:/w/app". A uriUnknownPackage of
        // "file:/w/app/a/b/unit/WASP-INF/package.xml" then yields context "a/b". A unit placed
        // directly under app yields "", as does a unit outside app. A URI without
        // WASP-INF/package.xml yields contextPackage.
        int index = 0;
        try {
            index = uriPackage.indexOf(PackageHelper.DD_URL_PATH);
            if (index != -1) {
                // index-1 drops the '/' before WASP-INF. When the descriptor path starts the
                // string, index-1 is -1 and substring throws; the catch below then returns
                // contextPackage.
                String locationUriPackage = uriPackage.substring(0, index-1);
                index = locationUriPackage.lastIndexOf("/");
                if (index != -1) {
                    String appWithContext = locationUriPackage.substring(0, index);
                    String app = appWithContext;
                    String appContext = "";
                    if (!"".equals(contextPackage)) {
                        // If the package location does not end with its own context, the layout is
                        // not understood and the package context is returned.
                        if (appWithContext.endsWith(contextPackage)) {
                            index = appWithContext.lastIndexOf(contextPackage);
                            if (index != -1) {
                                app = appWithContext.substring(0, index-1);
                            } else {
                                return contextPackage;
                            }
                        } else {
                            return contextPackage;
                        }
                    }
                    index =  uriUnknownPackage.indexOf(PackageHelper.DD_URL_PATH);
                    if (index != -1) {
                        String locationUriUnknownPackage = uriUnknownPackage.substring(0, index-1);
                        index = locationUriUnknownPackage.lastIndexOf("/");
                        if (index != -1) {
                            String appUnknownWithContext = locationUriUnknownPackage.substring(0, index);
                            appUnknownWithContext = new StringBuffer().append(appUnknownWithContext).append("/").toString();
                            app = new StringBuffer ().append(app).append("/").toString();
                            if (appUnknownWithContext.startsWith(app)) {
                                if (appUnknownWithContext.length() == app.length()) { // no context at all
                                    return "";
                                } else if (appUnknownWithContext.length() > app.length()) {
                                    appContext = appUnknownWithContext.substring(app.length(), appUnknownWithContext.length()-1);
                                    return appContext;
                                }
                            } else { // no context at all
                                return "";
                            }
                        }
                    }
                }
            }
            return contextPackage;
        } catch (IndexOutOfBoundsException ex) {
            // malformed location, fall back to the package context
        }
        return contextPackage; // I don't know place of this context so let's load it same as with other packages
    }

    
    /**
     * Returns <code>true</code> if the PackageRepository module is configured with useClasspath="true".
     *
     * @param configurator Configurator containing PackageRepository module
     * @return Return <code>true</code> if WASP configuration contains useClasspath="true" in PackageRepository module.
     * @throws WaspInternalException On all internal errors occurs (file utilities, bad configuration)
     */
    public static boolean isClient(Configurator configurator) throws WaspInternalException {
        // find module PackageRepository
        Configurable module = Configurator.getConfigurable("module", PACKAGE_REPOSITORY_MODULE_NAME);
        // A configuration without a PackageRepository module counts as not a client; a failing
        // isUseClasspath also yields false.
        if (module == null) {
            return false;
        }
        boolean isClient = false;
        // The Class is looked up once and cached in a static field; a concurrent first call only
        // repeats the lookup.
        PackageRepositoryConfig config = (PackageRepositoryConfig)module.narrow(packageRepositoryConfigClass == null ? (packageRepositoryConfigClass = classForName("com.ixretia.wasp.admin.PackageRepositoryConfig")) : packageRepositoryConfigClass);
        if (config != null) {
            try {
                isClient = config.isUseClasspath();
            } catch (Exception e) {
                isClient = false;
            }
        }
        return isClient;
    }

    /**
     * Returns WASP applications directory where all applications are installed and copies of installed services.
     * @param configurator WASP configurator
     * @return WASP applications directory
     * @throws WaspInternalException On all internal errors occurs (file utilities, bad configuration)
     */
    public static File getApplicationDirectory(IConfigurator configurator) throws WaspInternalException {
        // The WASP location must be a file URL. The application directory defaults to
        // "app_classpath" below it and is created if missing.
        URL waspUrl = null;
        try {
            waspUrl = new URL(configurator.getWaspLocation());
        } catch(MalformedURLException e) {
            throw new WaspInternalException(e);
        }

        // Check that WASP is stored in the file system
        if (!waspUrl.getProtocol().equalsIgnoreCase("file")) {
            throw new WaspInternalException(new StringBuffer().append("WASP location is different than file path: ")
                    .append(waspUrl.toExternalForm()).toString());
        }
        PreferencesConfig preferencesConfig = (PreferencesConfig)configurator.getConfigurable("preferences", "main").narrow(preferencesConfigClass == null ? (preferencesConfigClass = classForName("com.ixretia.wasp.PreferencesConfig")) : preferencesConfigClass);
        String waspLocation = waspUrl.getFile();
        String appLocation = preferencesConfig.getApplicationDirectory();
        if (appLocation == null) {
            appLocation = "app_classpath";
        }
        appLocation = appLocation.replace('/', File.separatorChar);
        File appDir = new File(waspLocation, appLocation);
        // mkdirs returns false for an existing directory, so existence is tested first; only a
        // failed creation raises the exception.
        if (!appDir.exists() && !appDir.mkdirs()) {
            throw new WaspInternalException(new StringBuffer().append("WASP application directory ").append(appDir)
                    .append(" doesn't exist or can't be created").toString());
        }
        return appDir;
    }

    /**
     * Polls every 10 ms for at most 6000 polls. An interrupt ends the wait early and restores the
     * thread's interrupt flag. Either way, an exception follows if the lock file still exists.
     */
    public static void waitingForUnlock(File lock) throws WaspInternalException {
        long time = 0;
        try {
            while (lock.exists() && (time < MAX_TIME_WAIT)) {
                time = time + STEP_TIME_WAIT;
                Thread.sleep(STEP_TIME_WAIT);
            }
        } catch (InterruptedException e) {
            // interrupted - stop waiting
            Thread.currentThread().interrupt();
        }
        // the lock is still held after waiting
        if (lock.exists()) {
            throw new WaspInternalException(new StringBuffer()
                    .append("Read timed out. Another client application locks the cache. Delete lock file ")
                    .append(lock.getAbsolutePath()).append(" and try to run client again").toString());
        }
    }

    /**
     * This method creates lock as file with name
     * staring with CLIENT_LOCK_FILE_NAME.
     * @param lock Lock file
     * @return <code>true</code> if lock was created successfully.
     * @throws WaspInternalException if the lock file can't be created
     */
    public static boolean createLock(File lock) throws WaspInternalException {
        boolean isLock = false;
        try {
            // createNewFile creates the file only if it does not exist, as one atomic step, and
            // returns false otherwise. The lock protocol relies on this to give each name exactly
            // one owner.
            isLock = lock.createNewFile();
        } catch (IOException e) {
            throw new WaspInternalException(e);
        }
        return isLock;
    }

    /**
     * This method creates "lock" file with suffix to avoid
     * starvation of second thread.
     * @param directory Direcotry where file should be created
     * @return created file object
     * @throws WaspInternalException if the lock file can't be created
     */
    public static File lock(File directory) throws WaspInternalException {
        // Lock files act as tickets. Each caller takes a suffix one above the highest existing
        // lock and waits while any lock with a smaller suffix exists, so callers proceed in the
        // order their lock files were created. If a competitor created the same name first,
        // createNewFile returns false and the suffix is recomputed.
        long fileLockSuffix = createSuffix(directory);
        File lock = new File(directory, "lock." + fileLockSuffix);
        while (!createLock(lock)) {
            // lock already taken, try the next suffix
            fileLockSuffix = createSuffix(directory);
            lock = new File(directory, "lock." + fileLockSuffix);
        }
        // waiting for unlocking all locks with less suffix
        LockFilter filter = new LockFilter();
        boolean locked = true;
        String[] locks;
        long time = 0;
        // Each pass rescans the directory. As soon as a lower suffix is seen, the pass sleeps 10
        // ms and ends with locked still true; the loop exits only when a scan finds no lower
        // suffix. The counter adds up requested sleeps, so the limit is about 6000 passes rather
        // than a wall-clock 60 s.
        while (locked && (time < MAX_TIME_WAIT)) {
            locks = directory.list(filter);
            for (int i = 0; i < locks.length; i++) {
                locked = true;
                String name = locks[i];
                String suffix = name.substring(name.indexOf(".")+1, name.length());
                long suffLong = Long.valueOf(suffix).longValue();
                if (suffLong < fileLockSuffix) {
                    try {
                        time = time + STEP_TIME_WAIT;
                        Thread.sleep(STEP_TIME_WAIT);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                    break;
                } else {
                    locked = false;
                }
            }
        }
        // delete locks - it take to long to wait for unlock
        if (time >= MAX_TIME_WAIT) {
            File[] locksFile = directory.listFiles(new LockFilter());
            for (int i = 0; i < locksFile.length; i++) {
                File f = locksFile[i];
                if (!f.getName().endsWith(String.valueOf(fileLockSuffix))) {
                    f.delete();
                }
            }
        }
        // The caller owns the returned file and releases it with unlock.
        return lock;
    }

    /**
     * Example: with lock.3 and lock.5 present the result is 6; with no locks it is 0. Every name
     * accepted by LockFilter must carry a number after its first dot, or Long.valueOf throws
     * NumberFormatException, here and in lock.
     */
    private static long createSuffix(File directory) {
        long fileLockSuffix = 0;
        // next suffix is one above the highest existing lock suffix
        String locks[] = directory.list(new LockFilter());
        ArrayList list = new ArrayList();
        for (int i = 0; i < locks.length; i++) {
            String name = locks[i];
            String suffix = name.substring(name.indexOf(".")+1, name.length());
            list.add(Long.valueOf(suffix));
        }
        if (list.size() > 0) {
            Long maxSuffix = (Long) Collections.max(list);
            fileLockSuffix = maxSuffix.longValue();
            fileLockSuffix = fileLockSuffix + 1;
        }
        return fileLockSuffix;
    }

    /**
     * This method unlocks file by deleting given lock file.
     * @param lock File lock
     */
    public static void unlock(File lock) {
        // A null lock is ignored, and a failed delete is not reported.
        if (lock != null) {
            lock.delete();
        }
    }

    static class LockFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // The prefix match is case-sensitive.
            if (name.startsWith("lock")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Deletes every lock, whichever caller created it.
     */
    public static void removeAllLocks(File directory) {
        // delete all files with lock name in directory
        File[] locks = directory.listFiles(new LockFilter());
        for (int i = 0; i < locks.length; i++) {
            File lock = locks[i];
            lock.delete();
        }
    }

    /**
     * Null arguments and identical paths do nothing. A plain rename is tried first. If it fails, a
     * file is copied and then deleted, and a directory is copied recursively without timestamp
     * checks and then deleted. A source that is neither a file nor a directory, such as a missing
     * path, raises IOException.
     */
    public static void moveTo(File from, File toFile) throws java.io.IOException {
        if (toFile != null && from != null) {
            if (from.getAbsolutePath().equals(toFile.getAbsolutePath())) {
                return;
            }

            // Inside one filesystem this solution is OK, but when moving across
            // file systems this approach does not work. So when it fail, try to simulate
            // the behavior of File.renameTo method.
            if (from.renameTo(toFile)) {
                return;
            }
            if (from.isFile()) { // simulation of rename behavior
                if (!toFile.exists()) { // state before file creation
                    if (!toFile.createNewFile()) {
                        throw new IOException(new StringBuffer().append("File ").append(
                                toFile.getAbsolutePath()).append(" can't be created").toString());
                    }
                }
                FileInputStream fromStream = null;
                FileOutputStream toStream = null;
                try {
                    fromStream = new FileInputStream(from);
                    // FileOutputStream truncates an existing target.
                    toStream = new FileOutputStream(toFile);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = fromStream.read(buffer)) > 0) {
                        toStream.write(buffer, 0, read);
                    }
                } finally {
                    if (fromStream != null) {
                        fromStream.close();
                    }
                    if (toStream != null) {
                        toStream.close();
                    }
                }
                // The source is deleted only after both streams are closed; if copying throws, the
                // source stays in place.
                from.delete();
            } else if (from.isDirectory()) { // simulation of rename behavior
                PackageHelper.copyDir(from, toFile, false, null);
                PackageHelper.deleteDir(from);
            } else {
                throw new IOException("Can't move file to directory or vice versa " + from + " " + toFile);
            }
        }
    }

    /**
     * A UNC path such as "\\srv\share" becomes "//srv/share" and is then prefixed to
     * "////srv/share/", so the server name stays in the path part of the URL. Directories get a
     * trailing slash so that relative URLs resolve inside them.
     */
    public static URL toURL(File file) throws MalformedURLException  {
        File f = file.getAbsoluteFile();
        String sp = slashify( f.getPath(), f.isDirectory() );
        if( sp.startsWith( "//" ) ) sp = new StringBuffer().append("//").append(sp).toString();
        return new URL("file", "", sp);
    }

    /**
     * Formats a pathname to make it look like the canonical pathname
     * of a directory (insert slash at the beginning, append slash at the
     * end).
     * @return Path as directory
     */
    static private String slashify(String path, boolean isDirectory) {
        // Example: "C:\a\b" naming a directory becomes "/C:/a/b/".
        String p = path;
        if (File.separatorChar != '/')
            p = p.replace(File.separatorChar, '/');
        if (!p.startsWith("/"))
            p = new StringBuffer().append("/").append(p).toString();
        if (!p.endsWith("/") && isDirectory)
            p = new StringBuffer().append(p).append("/").toString();
        return p;
    }

    // dependencies helpers

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class packageRepositoryConfigClass;

    static Class preferencesConfigClass;
}
