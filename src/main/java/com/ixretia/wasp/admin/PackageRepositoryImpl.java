/*
 * Installs, registers, loads and removes deployable packages, each identified by context, target
 * namespace and name, and keeps three maps in step: contexts by path, packages by relative path,
 * and package infos by package ID. In directory mode, update scans the application directory for
 * package folders and JARs. It mirrors them into the work directory and registers each one, and
 * resolveDependencies then loads them in the order qNameDAG yields. In classpath mode, descriptors
 * are found as class loader resources and gathered into a synthetic default client descriptor.
 * Loading turns a descriptor into configuration and hands the matching entries to the runtime
 * repositories through notifyRepositories. load must run before init, because load allocates the
 * maps and the graph that every other method uses.
 */
package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;
import com.garnetor.transport.util.URLDecoder;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.ModuleRepository;
import com.garnetor.wasp.PortTypeMappingRegistry;
import com.garnetor.wasp.classloader.WaspClassLoader;
import com.garnetor.wasp.interceptor.InterceptorRepository;
import com.garnetor.wasp.serialization.SerializationRepositoryImpl;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.server.Dispatcher;
import com.garnetor.xmlrpc.encoding.EncodingRepository;
import com.garnetor.xmlrpc.header.HeaderProcessorRepository;
import com.ixretia.wasp.PreferencesConfig;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.DeploymentDescriptorImpl;
import com.ixretia.wasp.dd.DescriptorConverter;
import com.ixretia.wasp.dd.DescriptorHelper;
import com.ixretia.wasp.dd.DocumentationImpl;
import com.ixretia.wasp.dd.VersionImpl;
import com.ixretia.wasp.dd.bc.DescriptorMigrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.InstanceNotFoundException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.admin.PackageInfo;
import org.ixretia.wasp.admin.PackageRepository;
import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Version;
import org.ixretia.wasp.dd.Writer;
import org.ixretia.wasp.handler.HandlerRepository;
import org.ixretia.wasp.policy.IPolicyManager;
import org.ixretia.wasp.webservice.IListenerRepository;
import org.ixretia.wasp.webservice.PublishException;

/**
 * Package repository is used for installation, uninstallation and update of packages. 
 * Application directory may contain two type subdirectories <AppDir>/<examplePckg> and  <AppDir>/<exampleContext>/<examplePckg>. 
 * First type subdirectory defines package in the root context. Second type subdirectory defines exampleContext 
 * which is context path separated by '/'. Empty context defines root context. Context path must not start and end by '/'. 
 */
public class PackageRepositoryImpl implements PackageRepository, Module {

    private static final Category log = Category.getCategory("com.ixretia.wasp.admin.PackageRepositoryImpl");
    
    /**
     * Contexts by context path.
     */
    private Map contexts;
    
    /**
     * Loaded packages by package path. 
     */
    private Map packages;
    
    /**
     * Loaded packages by package ID.
     */
    private Map packageIDs;
    
    /**
     * List of packages from classpath.
     */
    private Map classPathPackages;
    
    /**
     * Load packages from classpath.
     */
    private boolean useClasspath;
    
    /**
     * Use cache for directory for packages.
     */
    private boolean useCache;

    /**
     * Configurator - used for parametrization of static service instances.
     */
    private IConfigurator configurator;
    
    /**
     * Application directory - installed packages.
     */
    private File appDir;
    
    /**
     * Work directory - locations of content packages.
     */
    private File workDir; 
    
    /**
     * System application directory - application directory of the system context.
     */
    private File systemAppDir; 
    /**
     * System work directory contains automatically expanded packages (locate in system applicaiton directory).
     */
    private File systemWorkDir; 
    
    /**
     * Name of the system context.
     */
    private String systemContext = "system";

    /**
     * Repository of dependencies.
     */
    private QNameDAG qNameDAG;
    
    /**
     * Default client deployment descriptor. Wasp can generate this deployment descriptor if client
     * package is contain in class path.
     */
    private DeploymentDescriptor defaultClientDD = null;
    
    /**
     * Repository is initializing - service bindings aren't added or removed meanwhile.   
     */
    private boolean initializing = false;
    /**
     * Name, namespace, version and processing name of the synthetic client descriptor built by
     * createDefaultClientDD. The name and version are joined with no separator to form its
     * directory name under appDir, which createDefaultClientDD, resolveDefaultClientDD and
     * seralizeDefaulDD all use. The processing name is also the last part of the IDs returned by
     * the getDefault...ID methods.
     */
    private static final String DEFAULT_CLIENT_PACKAGE_NAME = "DefaultClientPackage";
    private static final String DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE = "http://ixretia.com/wasp/app/defaultclientpackage";
    private static final String DEFAULT_CLIENT_PACKAGE_VERSION = "4.7";
    private static final String DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME = "DefaultClientPackageProcessing";
    /**
     * Set from config in load and false if the getter throws. When true, resolveDefaultClientDD
     * also writes the default descriptor and its config to disk through seralizeDefaulDD.
     */
    private boolean serializeDefaultClientDD = false;
    
    /**
     * Prefix of the temporary JARs made from streams. reinstallPackageInternal checks a source
     * name for this prefix and, if found, names the package after its descriptor instead of after
     * the file.
     */
    private static final String TEMPORARY_PACKAGE_FILE_NAME = "wasp_install_"; 

    /**
     * Context of the package for internal use of package repository.
     */
    class Context {
        /**
         * List of packages in the context.
         */
        public ArrayList packages;

        /**
         * Application directory for the context.
         */
        public File appDirectory;

        /**
         * Work directory for the context.
         */
        public File workDirectory;

        /**
         * Deployment descriptor builder for the context.
         */
        public Builder ddBuilder;

        /**
         * Stores the references as given. The packages list is the one that registerPackage adds
         * to and uninstallPackage removes from. The root context and the system context are given
         * the same builder object, so descriptors in either are resolved by one builder.
         */
        public Context(ArrayList packages, File appDirectory, File workDirectory, Builder ddBuiler) {
            this.packages = packages;
            this.appDirectory = appDirectory;
            this.workDirectory = workDirectory;            
            this.ddBuilder = ddBuiler;
        }
        
        /**
         * Describes directories of the context.
         */
        public String toString() {
            return "[app dir: " + appDirectory.toString() + "][work dir: " + workDirectory.toString();
        }
    }

    /**
     * Publishes this instance as an initial reference, allocates the maps and the dependency
     * graph, and reads three flags from the narrowed config. Each getter is wrapped separately, so
     * a throwing getter only falls back to its own default: classpath mode off, cache on, default
     * descriptor serialization off.
     */
    public synchronized void load(Configurable configurable) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference("org.ixretia.wasp.admin.PackageRepository", this);
        contexts = new HashMap(13);
        packages = new HashMap(13);
        packageIDs = new HashMap(13);
        qNameDAG = new QNameDAG();
        // The ternary resolves the config class once and caches it in the static field, so later
        // narrowing skips Class.forName.
        PackageRepositoryConfig config = (PackageRepositoryConfig) configurable.narrow(packageRepositoryConfigClass == null ? (packageRepositoryConfigClass = classForName("com.ixretia.wasp.admin.PackageRepositoryConfig")) : packageRepositoryConfigClass);
        try {
            useClasspath = config.isUseClasspath();            
        } catch (Exception e) {
            useClasspath = false;
        }
        try {
            useCache = config.isUseCache();           
        } catch (Exception e) {
            useCache = true;
        }
        
        // Read serialization of default client deployment dscriptor from config
        try {
            serializeDefaultClientDD = config.isSerializeDefaultClientDD();           
        } catch (Exception e) {
            serializeDefaultClientDD = false;
        }
       
    }

    /**
     * Rebuilds all repository state. initializing is raised first so that notifyRepositories skips
     * ServiceBinding and GetServiceBinding entries during the bulk load. The configurator has to
     * be fetched before setupApplicationAndWorkDir, which reads the location from it. Classpath
     * mode registers resources, loads them in graph order, then loads the aggregate default
     * descriptor. Directory mode registers the application directory and then loads everything
     * through resolveDependencies.
     */
    public synchronized void init() throws WaspInternalException {
        initializing = true; 
        contexts.clear();
        packages.clear();
        packageIDs.clear();
        configurator = (IConfigurator) org.garnetor.wasp.Context.getInstance(IConfigurator.class.getName());
        setupApplicationAndWorkDir();
        if (useClasspath) {
            searchClassPath();     
            loadClientPackages();
            resolveDefaultClientDD();
        } else {
            update();
            resolveDependencies();
        }
        initializing = false;
    }

    /**
     * Clears only the in-memory maps. Files in the application and work directories, the
     * configurator entries and qNameDAG are left untouched.
     */
    public synchronized void destroy() {
        contexts.clear();
        packages.clear();
        packageIDs.clear();
    }    

    /**
     * Setup applicant and work directory. Create application and work directory if they don't exist.
     */
    private void setupApplicationAndWorkDir() throws WaspInternalException {
        // Derives appDir, workDir and the system directories from the configured location, which
        // must use the file scheme or a WaspInternalException is thrown. It also creates the root
        // context (key "") and, in directory mode, the system context. Both contexts must exist
        // before update, registerClassPathPackage or createDefaultClientDD look them up.
        Endpoint waspEndpoint;
        try {
            waspEndpoint = new Endpoint(configurator.getWaspLocation());
        } catch (MalformedURLException e) {
            throw new WaspInternalException(e);
        }
        if (waspEndpoint.getScheme().equalsIgnoreCase("file")) {
            PreferencesConfig preferencesConfig = (PreferencesConfig) configurator.getConfigurable("preferences", "main").narrow(preferencesConfigClass == null ? (preferencesConfigClass = classForName("com.ixretia.wasp.PreferencesConfig")) : preferencesConfigClass);            
            String waspLocation = waspEndpoint.getPath();
            // Adds a trailing slash so that plain concatenation forms a path: "/srv/wasp" plus
            // "app" would otherwise give "/srv/waspapp" instead of "/srv/wasp/app".
            if(waspLocation.length()>0 && waspLocation.charAt(waspLocation.length()-1)!='/') {
                waspLocation = waspLocation+'/';
            }

            String appLocation = preferencesConfig.getApplicationDirectory();
            if(appLocation==null) {
                appLocation = "app";
            }
            File app = new File(appLocation);
            // An absolute application directory from preferences is used as it is. A relative one,
            // "app" by default, is resolved under the location.
            if (app.isAbsolute()){
                appDir = app; 
            } else {
                appLocation =  waspLocation + appLocation;
                appLocation = appLocation.replace('/', File.separatorChar);
                appDir = new File(appLocation);
            }
            

            // The condition amounts to !useClasspath || useCache. In classpath mode without the
            // cache, nothing is written under these directories, so they are neither created nor
            // checked.
            if(!useClasspath || (useClasspath && useCache)) {
                if(!appDir.exists()) {
                    appDir.mkdir();
                }
                if (!appDir.exists() || !appDir.isDirectory()) {
                    throw new WaspInternalException("WASP application directory " + appDir + " doesn't exist or it isn't directory");
                }                
            }
            String workLocation = preferencesConfig.getWorkDirectory();
            if(workLocation==null) {
                workLocation = "work";
            }
            // Unlike the application directory, the work directory is always taken relative to the
            // location, even if the configured value is absolute.
            workLocation = waspLocation + workLocation;
            workLocation.replace('/', File.separatorChar);
            workDir = new File(workLocation);
            
            if(!useClasspath || (useClasspath && useCache)) {
                if(!workDir.exists()) {
                    workDir.mkdir();
                }
                if (!workDir.exists() || !workDir.isDirectory()) {
                    throw new WaspInternalException("WASP working directory " + workDir + " doesn't exist or it isn't directory");
                }
            }
            
            // init clears contexts just before this call, so the root context is created here on
            // each init, with a builder that has no parent.
            if (!contexts.containsKey("")) {
                try {
                    contexts.put("", new Context(new ArrayList(), appDir, workDir, createBuilder("", null)));
                } catch (DeploymentException e) {
                    throw new WaspInternalException("Can't create builder for appliaction directory " + appDir, e);
                }
            }
            
            // The configured system context name replaces the field. Once overwritten, the field's
            // value becomes the default on a later init.
            String systemAppLocation = preferencesConfig.getSystemContext();
            
            if(systemAppLocation==null) {
                systemAppLocation = systemContext;
            }            
            systemContext = systemAppLocation;
            // Only directory mode creates the system directories and context. The system path is
            // built from appLocation, which holds the absolute path when the configured directory
            // was relative and the raw configured string when it was absolute.
            if (!useClasspath) {
                systemAppLocation = appLocation+"/"+systemAppLocation;
                systemAppLocation = systemAppLocation.replace('/', File.separatorChar);
                systemAppDir = new File(systemAppLocation);
                if(!systemAppDir.exists()) {
                    systemAppDir.mkdir();
                }
                if (!systemAppDir.exists() || !systemAppDir.isDirectory()) {
                    throw new WaspInternalException("WASP system application directory " + systemAppDir + " doesn't exist or it isn't directory");
                }
                
                String systemWorkLocation = systemContext;                
                systemWorkLocation = workLocation+"/"+systemWorkLocation;
                systemWorkLocation.replace('/', File.separatorChar);
                systemWorkDir = new File(systemWorkLocation);
                if(!systemWorkDir.exists()) {
                    systemWorkDir.mkdir();
                }
                if (!systemWorkDir.exists() || !systemWorkDir.isDirectory()) {
                    throw new WaspInternalException("WASP system working directory " + systemWorkDir + " doesn't exist or it isn't directory");
                }
                
                if (!contexts.containsKey(systemContext)) {
                    // The system context reuses the root builder, so packages in it and in the
                    // root resolve each other's descriptors through one builder.
                    contexts.put(systemContext, new Context(new ArrayList(), systemAppDir, systemWorkDir, ((Context)contexts.get("")).ddBuilder));
                }                
            }             
        } else {
            throw new WaspInternalException("WASP location is different than file path: "+waspEndpoint.toExternalForm());            
        }
    }
    
    /**
     * Registers packages found in class path (WASP-INF/package.xml resources).
     */
    private void searchClassPath() {
        // A fresh map is made on each call, so duplicate detection covers only one scan. Every
        // WASP-INF/package.xml visible to this class's loader is registered. A failure in one
        // resource is logged and the scan goes on with the rest.
        classPathPackages = new HashMap();
        try {
            ClassLoader classLoader =  getClass().getClassLoader();
            Enumeration resources = classLoader.getResources("WASP-INF/package.xml");
            if(resources == null) {
                return;
            }
            // The default descriptor is created before the loop, and only if at least one resource
            // exists, because registerClassPathPackage adds each package as its dependency only
            // while defaultClientDD is non-null.
            if(resources.hasMoreElements()) {
                createDefaultClientDD();
            }
            while(resources.hasMoreElements()) {
                // Each URL goes through the decoding workaround first, and URLs that come back
                // null are skipped.
                URL url = URLDecoder.decodeUrlWorkaround((URL)resources.nextElement());
                if (url != null) {
                    try {
                        registerClassPathPackage(url);
                    } catch (DeploymentException e) {
                        log.error("Error when registering package from "+url, e);
                    }
                }
            }
        } catch (IOException e) {
            log.error("Can't get resources WASP-INF/package.xml from current classloader", e);
        }        
    }

    /**
     * Registers client package from class path 
     * If package is successfully loaded it will be added to defautl deployment descriptor (if it was created).
     * @param url URL of deployment descriptor file
     */ 
    private void registerClassPathPackage(URL url) throws DeploymentException {
        // Classpath packages always go into the root context. Reading the descriptor this way also
        // leaves it in the root builder, where loadClientPackage later finds it by QName.
        String context = "";
        Context cxt = (Context)contexts.get(context);
        if(cxt == null) {
            throw new DeploymentException("Context ["+context+"] doesn't exist");
        }
        Builder builder = cxt.ddBuilder;
        if(builder==null) {
            throw new DeploymentException("Builder for context ["+context+"] doesn't exist");
        }
        builder.setResolvingMode(0);
        DeploymentDescriptor dd;
        try {
            dd = builder.read(url.toExternalForm(), url.openStream());
        } catch (IOException e) {
            throw new DeploymentException("Cannot read from url: "+url.toExternalForm(), e);
        }
        // A missing version defaults to "1.0" here but to "0" in registerPackage. This value is
        // used only as the version of the dependency added to the default descriptor.
        Version version = dd.getVersion();
        if (version == null) {
            version = new VersionImpl("1.0");
        }
            
        org.ixretia.wasp.admin.Package newPckg = new org.ixretia.wasp.admin.Package(context, dd.getTargetNamespace(), dd.getName());
        log.info("Registering package from classpath ["+context+"]["+dd.getTargetNamespace()+"]["+dd.getName()+"]");
        
        // Remember the source of the package, duplicated packages are refused
        if (classPathPackages.containsKey(newPckg)) {
            throw new DeploymentException("Duplicated package on classpath "+newPckg+" the first source "+ ((URL)classPathPackages.get(newPckg)).toExternalForm() +" the second source "+ url.toExternalForm());
        }
        classPathPackages.put(newPckg, url);
        
        // Insert package to qNameDAG
        qNameDAG.insertOrderInfo(newPckg, null);
        Iterator dependencies = dd.getDependencies().iterator();
        while (dependencies.hasNext()) {
            Dependency dependency = (Dependency) dependencies.next();
            qNameDAG.insertOrderInfo(newPckg, dependency.getReferredName());
        }
        
        // Add the package to default deployment descripotr file
        if (defaultClientDD != null) {
            try {
                defaultClientDD.addDependency(new QName(dd.getTargetNamespace(), dd.getName()), version.getVersionString());
            } catch (DuplicatedNameException e) {
                throw new DeploymentException("Cannot add dependency on package "+dd.getTargetNamespace()+"]["+dd.getName()+"]"+" for default client deployment descriptor", e);    
            }
        }
    }
    
    /**
     * Registers packages from application directory. Registered pacakges will be loaded later during resolveDependencies. If package is newer
     * than one in work directory installed package will be updated.
     */
    public synchronized void update() throws WaspInternalException {
        // Needs the root context created by setupApplicationAndWorkDir. The system directory is
        // scanned first with context "system/" (platform separator). The later pass over appDir
        // meets the same folder as a subdirectory, but that context key already exists, so
        // updateDir skips its whole subtree. cleanDir then deletes work copies that no pass
        // registered.
        Context context = (Context)contexts.get("");
        if(context == null) {
            throw new WaspInternalException("Does't exist context for application directory "+appDir);
        }       
        // System directory
        updateDir(systemAppDir, systemContext.replace('/', File.separatorChar) + File.separator, context.ddBuilder);        
        // All other directories
        updateDir(appDir, "", context.ddBuilder);
        
        // Clean context
        cleanDir(workDir, "");
    }
    
    /**
     * Reads packages from subcontexts of specified context.
     * If package is newer than one in work directory, 
     * previous package (including contexts under this package) 
     * will be discarded and new one installed.
     *
     * @param dir Application directory which is going to update
     * @param context Context which is going to update
     * @param parent Builder, which can read more package descriptors upwards
     */
    private void updateDir(File dir, String context, Builder parent) {
        // Normalizes the context both ways. For example "a\b\" on Windows gives "a/b/" for
        // building paths and "a/b" as the context key. Each directory holding a
        // WASP-INF/package.xml is a package; any other directory is a subcontext scanned
        // recursively. Only .jar files that contain a descriptor are treated as packages; other
        // files are ignored.
        String contextWithSlashes = context.replace(File.separatorChar, '/');
        String contextWithoutSlash = contextWithSlashes;
        if (contextWithoutSlash.length() > 0 && contextWithoutSlash.charAt(contextWithoutSlash.length()-1) == '/') {
            contextWithoutSlash = contextWithoutSlash.substring(0, contextWithoutSlash.length()-1);
        }
        File[] entries = dir.listFiles();
        for (int i=0; i<entries.length; i++) {
            String name = entries[i].getName();
            if (entries[i].isDirectory()) {
                File ddFile = new File(entries[i], PackageHelper.DD_FILE_PATH);
                if (ddFile.exists()) {

                    String pckg = contextWithSlashes + name;
                    try {
                        // Package
                        File packageDir = new File(workDir, contextWithSlashes + name);

                        // Copy package into work directory, if 
                        // - package doesn't exist 
                        // - not equal (DD or package.xml)
                        if (!packageDir.exists()) {
                            PackageHelper.copyDir(entries[i], packageDir, false, null);
                        } else {
                            File ddWorkFile = new File(packageDir, PackageHelper.DD_FILE_PATH);
                            if (ddWorkFile.exists()) {
                                // Last modified source
                                if (ddFile.lastModified() > ddWorkFile.lastModified()) {
                                    // Delete directory and copy
                                    PackageHelper.deleteDir(packageDir);
                                    PackageHelper.copyDir(entries[i], packageDir, false, null);
                                }
                            } else {
                                // Delete directory and copy
                                PackageHelper.deleteDir(packageDir);
                                PackageHelper.copyDir(entries[i], packageDir, false, null);
                            }
                        }
                        // Registers with the install check on, so a same-named package in an
                        // enclosing or nested context makes registration fail. The failure is only
                        // logged, and since the path never enters packages, cleanDir deletes the
                        // fresh work copy at the end of update.
                        registerPackage(contextWithoutSlash, name, packageDir, entries[i], true);
                    } catch (DeploymentException e) {
                        log.error("Error when registering package "+entries[i], e);
                    } catch (IOException e) {
                        log.error("Error when copying package to work directory"+entries[i], e);
                    }
                } else {
                    // Context
                    String newContext = contextWithSlashes + name;
                    // An existing context is skipped together with its whole subtree. A directory
                    // whose own name equals the system context name, at any depth, gets the root
                    // builder. Every other directory gets a new builder chained to the parent's.
                    if (!contexts.containsKey(newContext)) {
                        try {
                            Builder builder = null;
                            if (entries[i].getName().equals(systemContext)) {
                                builder = ((Context)contexts.get("")).ddBuilder;
                            } else {
                                builder = createBuilder(newContext, parent);
                            }
                            File cxtWorkDir = new File(workDir, newContext);
                            // If the work subdirectory cannot be created this is only logged; the
                            // context is registered anyway.
                            if (!cxtWorkDir.exists() && !cxtWorkDir.mkdirs()) {
                                log.error("Can't create context direcory in work directory "+newContext);
                            } 
                            contexts.put(newContext, new Context(new ArrayList(), entries[i], cxtWorkDir, builder));
                            // The recursion appends the platform separator to the context and
                            // passes the new builder, so nested contexts chain their builders down
                            // the tree.
                            updateDir(entries[i], context+name+File.separator, builder);
                        } catch (DeploymentException e) {
                            log.error("Can't create builder for context "+newContext, e);
                        }
                    }
                }
            } else {
                // Try a archive and install it
                if (name.endsWith(".jar")) {
                    try {
                        JarFile jar = new JarFile(entries[i]);
                        if (jar.getJarEntry("WASP-INF/package.xml") != null) {
                            jar.close();

                            String pckg = entries[i].getName();
                            File packageDir = new File(workDir, contextWithSlashes+pckg);
                            if (!packageDir.exists()) {
                                // Install package
                                pckg = contextWithSlashes + pckg;
                                try {
                                    reinstallPackageInternal(contextWithoutSlash, false, entries[i], false, false, false, false);
                                } catch (PackageException e) {
                                    log.error("Error while installing package " + entries[i], e);
                                }
                            } else if (!packageDir.isDirectory()) {
                                // A plain file already at the work path blocks the install; this
                                // is only logged.
                                log.error("Can't install "+entries[i]+" to "+packageDir+" directory because the same file already exists");
                            } else {
                                // Package exists in work directory
                                File ddWorkFile = new File(packageDir, PackageHelper.DD_FILE_PATH);
                                if (ddWorkFile.exists()) {
                                    // Last modified source
                                    if (entries[i].lastModified() > ddWorkFile.lastModified()) {
                                        // Delete directory and copy
                                        PackageHelper.deleteDir(packageDir);
                                        // Install package
                                        try {
                                            reinstallPackageInternal(contextWithoutSlash, false, entries[i], false, false, false, false);
                                        } catch (PackageException e) {
                                            log.error("Error while installing package " + entries[i], e);
                                        }
                                    } else {
                                        // Register
                                        try {
                                            // The registered name is the archive file name with
                                            // .jar, the same as the work directory name, so the
                                            // packages key matches what cleanDir builds.
                                            this.registerPackage(contextWithoutSlash, name, packageDir, entries[i], true);
                                        } catch (DeploymentException e) {
                                            log.error("Error when registering package "+entries[i], e);
                                        }
                                    }
                                } else {
                                    // Delete directory and copy
                                    PackageHelper.deleteDir(packageDir);
                                    // Install package
                                    try {
                                        reinstallPackageInternal(contextWithoutSlash, false, entries[i], false, false, false, false);
                                    } catch (PackageException e) {
                                        log.error("Error while installing package " + entries[i], e);
                                    }
                                }
                            }
                        } else {
                            jar.close();
                        }
                    } catch (IOException e) {
                        log.error("Error when accessing JAR file "+entries[i], e);
                    }
                } 
            }
        }
    }
    
    /**
     * Clean directory from contexts which doesn't contain any package.
     *
     * @param dir Directory which is cleaned
     * @param context Context of directory (absolute pathname of directory removing application directory)
     */
    private void cleanDir(File dir, String context) {
        // Walks the work directory mirror. A package directory whose path (context with slashes
        // plus name, for example "a/b/" + "calc.jar" = "a/b/calc.jar") is not a key of packages is
        // deleted. Other directories are cleaned recursively.
        String contextWithSlashes = context.replace(File.separatorChar, '/');
        String contextWithoutSlash = contextWithSlashes;
        if (contextWithoutSlash.length() > 0 && contextWithoutSlash.charAt(contextWithoutSlash.length()-1) == '/') {
            contextWithoutSlash = contextWithoutSlash.substring(0, contextWithoutSlash.length()-1);
        }
        File[] entries = dir.listFiles();
        if (entries == null) {
            // Not a directory or can't be read
            return;
        }
        for (int i=0; i<entries.length; i++) {
            String name = entries[i].getName();
            if (entries[i].isDirectory()) {
                File ddFile = new File(entries[i], PackageHelper.DD_FILE_PATH);
                if (ddFile.exists()) {

                    String pckg = contextWithSlashes+name;
                    if(!packages.containsKey(pckg)) {
                        PackageHelper.deleteDir(entries[i]);
                    }
                } else {
                    cleanDir(entries[i], contextWithSlashes+name+File.separator);
                    // The emptiness check runs after the recursion, so a context directory emptied
                    // by deletions below it is removed too. A directory that still holds anything
                    // is kept.
                    if (entries[i].listFiles() != null && entries[i].listFiles().length == 0) {
                        entries[i].delete();
                    }
                }
            }
        }
    } 
    
    /**
     * Add package to repository without any installation procedure (Package location must be the same as package descriptor directory).
     */
    private org.ixretia.wasp.admin.Package registerPackage(String context, String name, File pckgDir, File source, boolean canInstall) throws DeploymentException {
        // The packages key is the name alone in the root context and otherwise context/name, for
        // example "animals/dog/wasp.jar". The descriptor is read from the work copy through the
        // context builder, and a missing version becomes "0". Every failure, including the two
        // generic exceptions thrown below, is wrapped in a DeploymentException by the outer catch.
        String pckg = context.equals("")?name:context+"/"+name;           
        org.ixretia.wasp.admin.Package newPckg = null;
        File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
        //Context and version
        try {
            Context cxt = null;
            cxt = (Context) contexts.get(context);
            if (cxt == null) {
                throw new Exception("Error when getting context for DD "+ddFile);
            }
            Builder builder = cxt.ddBuilder;
            if(builder == null) {
                throw new Exception("Error when getting builder for DD "+ddFile);
            }
            builder.setResolvingMode(0);
            DeploymentDescriptor dd = builder.read(PackageHelper.toURL(ddFile).toExternalForm());
            if(dd==null) {
               throw new DeploymentException("DD is null");
            }
            Version pckgVersion = dd.getVersion();
            if (pckgVersion == null) {
                pckgVersion = new VersionImpl("0");
            }
            log.info("Registering package ["+context+"]["+dd.getTargetNamespace()+"]["+dd.getName()+"]["+pckgVersion.getVersionString()+"]");
            newPckg = new org.ixretia.wasp.admin.Package(context, dd.getTargetNamespace(), dd.getName());            
            // The install check runs after the read but before the graph, the context list or the
            // maps are touched, so a refused package leaves them unchanged.
            if(canInstall) {
                canInstall(context, dd.getTargetNamespace(), dd.getName());
            }            
            
            // Insert package to topological sort
            qNameDAG.insertOrderInfo(newPckg, null);
            Iterator dependencies = dd.getDependencies().iterator();
            while (dependencies.hasNext()) {
                Dependency dependency = (Dependency) dependencies.next();
                qNameDAG.insertOrderInfo(newPckg, dependency.getReferredName());
            }           

            // Documentation
            Documentation pckgDoc = dd.getDocumentation();
            if (pckgDoc == null) {
                pckgDoc = new DocumentationImpl();
            }
            String pckgDocURL = null;
            if (pckgDoc.getURL() != null) {
                pckgDocURL = pckgDoc.getURL().toExternalForm();
            }
            
            // Create PackageInfo
            String classSpaceName = DescriptorConverter.resolveClassSpaceName(context, dd);
            PackageInfoEx newInfo = new PackageInfoEx(name, newPckg, classSpaceName, pckgVersion.getVersionString(), pckgDoc.getDisplayName(), pckgDoc.getDescription(), pckgDocURL, pckgDir, source, ddFile.lastModified(), dd.isLibrary());
  
            // Add into context
            cxt.packages.add(newInfo);
            
            // Add into packages list
            packages.put(pckg, newInfo);
            packageIDs.put(newPckg, newInfo);
            return newPckg;
        } catch (Exception e) {
            // Wrong package
            throw new DeploymentException(e);
        }        
    }
    
    /**
     * Load the package into configurator, create data object - that is push information about services
     * into configurator. It saved also dependencies and dependents.
     * From this point, services can be activated and services deployed.
     * 
     * @param newPckg Loaded package
     * @param disabled Assembly is disabled
     * @exception Exception when package can't be loaded
     */
    private org.ixretia.wasp.admin.Package loadPackage(org.ixretia.wasp.admin.Package newPckg, boolean disabled) throws DeploymentException, IOException, Exception {
        // The package must already be registered, with a PackageInfoEx entry and a context
        // builder. A descriptor that the migrator changes is written back over the work copy, so
        // later starts read the migrated form. The mode 1 read that follows supplies the
        // descriptor used for dependencies and configuration. wasp.xml is generated only when
        // absent, then pushed into the configurator, and the repositories are notified if that
        // produced this package's "config" entry.
        if(newPckg==null) {
            throw new DeploymentException("Internal error: newPckg parameter is null");
        }
        QName packageQname = new QName(newPckg.targetNamespace, newPckg.name);
        String context = newPckg.context;
        
        // PackageInfo
        PackageInfoEx pckgInfoEx = (PackageInfoEx)packageIDs.get(newPckg);
        if(pckgInfoEx == null) {
            throw new DeploymentException("Can't resolve: package IDs doesn't contain package "+newPckg);
        }
        
        Context cxt = (Context) contexts.get(context);
        if(cxt == null) {
            throw new DeploymentException("Context "+context+" doesn't exist");
        }
        Builder builder = cxt.ddBuilder;
        if(builder==null) {
            throw new DeploymentException("Builder for context "+context+" doesn't exist");
        }         
          
        // Update descriptor if it has old namespace
        builder.setResolvingMode(0);
        DeploymentDescriptor dd = builder.read(packageQname);
        if (DescriptorMigrator.migrate(dd)) {
            // ddFile and the output stream point at the same descriptor file in the work copy.
            File ddFile = new File(pckgInfoEx.directory, PackageHelper.DD_FILE_PATH);
            FileOutputStream toStream = new FileOutputStream(new File(pckgInfoEx.directory, PackageHelper.DD_FILE_PATH));
            try {
                Writer writer = Writer.createWriter();
                writer.write(dd, toStream);
            } finally {
                toStream.close();
            }
            ((BuilderImpl)builder).remove(packageQname);
            // Read migrated package
            builder.read(PackageHelper.toURL(ddFile).toExternalForm());
        }
        
        // Load DD from builder and prepare it to building
        builder.setResolvingMode(1);
        dd = builder.read(packageQname);
        if(dd==null) {
            throw new DeploymentException("Internal error: DD is null");
        }
        
        //Remember dependencies and dependents
        rememberDependencies(dd, pckgInfoEx);
        
        //Get version information
        Version pckgVersion = dd.getVersion();
        if (pckgVersion == null) {
            pckgVersion = new VersionImpl("0");
        }        
        log.info("Loading package ["+newPckg.context+"]["+dd.getTargetNamespace()+"]["+dd.getName()+"]["+pckgVersion.getVersionString()+"]");
        
        // Convert DD to configuration
        File configFile = new File(pckgInfoEx.directory, PackageHelper.WASP_CONFIG_FILE_PATH);
        // An existing wasp.xml is reused across restarts; unpackPackage deletes it whenever an
        // archive is unpacked again. If conversion fails, the partial file is deleted so the next
        // load tries again instead of reusing it.
        if (!configFile.exists()) {
            FileOutputStream output = new FileOutputStream(configFile);
            ClassLoader classLoader = null;
            try {
                classLoader = initializeClassLoader(pckgInfoEx);
                DescriptorConverter.ddToConfig(dd, output, newPckg.context, systemContext, classLoader, disabled);
            } catch (Exception e) {
                log.error("Can't convert DD to config "+dd.getLocation());
                if (output != null) {output.close();}
                configFile.delete();
                throw e;
            } finally {
                // The package class loader is used only during conversion and releases its
                // resources in finally, on success as well as failure.
                if (classLoader != null) {
                    ((WaspClassLoader)classLoader).releaseAllResources();
                }
                classLoader = null;
                if (output != null) {output.close();}
            }
        }

        // add configuration to configurator
        configurator.update(configFile);

        //Notify repositories
        String pckgID = DescriptorConverter.encodeName(newPckg.context, newPckg.targetNamespace, newPckg.name);
        Configurable configurable = configurator.getConfigurable("config", pckgID);
        if(configurable != null) {
            // The policy URL string is built from the work directory URL. The stream is opened
            // only if the file exists and is closed in finally.
            String policyUrl = pckgInfoEx.directory.toURL().toExternalForm() + "/"+"WASP-INF/policy.xml";
            InputStream policy = getPolicyAsInputStream(pckgInfoEx.directory);
            try {
                notifyRepositories(configurable, policyUrl, policy, true);
            } finally {
                if (policy != null) {policy.close();}
            }
        }
        return newPckg;
    }
    
    /**
     * For each resolved dependency, both descriptor locations are turned into work-relative
     * package paths. Links are recorded only when the referred package is registered under that
     * path: this package goes into the referred one's dependents and the referred path into this
     * one's dependencies. updateDependencies and initializeClassLoader rely on these lists.
     */
    private void rememberDependencies(DeploymentDescriptor dd, PackageInfoEx pckgInfoEx) {
        String location = dd.getLocation();
        String path = getPackageRelativePath(location);
        Iterator dependencies = dd.getDependencies().iterator();
        while (dependencies.hasNext()) {
            Dependency dependency = (Dependency) dependencies.next();
            if(dependency == null) {
                continue;                    
            }
            DeploymentDescriptor refdd = dependency.getReferredDeploymentDescriptor();
            if (refdd != null) {
                String refLocation = refdd.getLocation();
                String refPath = getPackageRelativePath(refLocation);
                PackageInfoEx refPckgInfoEx = null;
                if (refPath != null) {
                    refPckgInfoEx = (PackageInfoEx)packages.get(refPath);
                }
                if (refPckgInfoEx != null && pckgInfoEx != null && path != null) {
                    refPckgInfoEx.dependents.add(path);
                    pckgInfoEx.dependencies.add(refPath);
                }
            }
        }
    }
    
    
    /**
     * Extract path to package (after work directory) from:
     * workDir/context/packagename.jar/WASP-INF/package.xml - context/packagename
     * workDir/context/packagename/WASP-INF/package.xml - context/packagename
     *
     * @param ddLocation DeploymentDescriptor URL
     * @return Relative path of package for work directory
     */
    private String getPackageRelativePath(String ddLocation) {
        // Cuts the prefix "file:" plus the absolute work path, with an extra slash when the path
        // does not start with one (a drive letter), then one more character for the separator, and
        // stops before "/WASP-INF". For example, with work directory /w the prefix is 7 characters
        // long and cutting starts at 8, so a location ending in
        // /w/animals/dog/wasp.jar/WASP-INF/package.xml yields "animals/dog/wasp.jar".
        String relativePath = null;
        String absoluteWorkDir = workDir.getAbsolutePath().replace(File.separatorChar, '/');
        String appPath = ((absoluteWorkDir.charAt(0) == '/')?"file:":"file:/")+absoluteWorkDir;
        relativePath = ddLocation.substring(appPath.length()+1, ddLocation.indexOf("WASP-INF/package.xml")-1);
        return relativePath;
    }
    
    /**
     * Loads classpath packages in graph order. Each failure is only logged; unlike
     * resolveDependencies nothing is uninstalled and the graph is not cleared.
     */
    private void loadClientPackages() {
        org.ixretia.wasp.admin.Package[] packages = (org.ixretia.wasp.admin.Package[])qNameDAG.getSortedObjects().toArray(new org.ixretia.wasp.admin.Package[0]);
        
        if(packages != null) {
            for (int i = 0; i < packages.length; i++) {
                org.ixretia.wasp.admin.Package pckg = packages[i]; 
                try {
                    loadClientPackage(pckg);                    
                } catch (Exception e) {
                    log.error("Can't load DD ["+pckg.context+"]["+pckg.targetNamespace+"]["+pckg.name+"]", e);
                }
            }
        }
    }
    
    /**
     * Resolve dependencies and load all packages to configurator.
     */
    public void resolveDependencies() {
        // Loads each registered package in the order the graph yields; graph entries with no
        // PackageInfoEx are skipped. A package that fails is force-uninstalled with deleteSource
        // false, so its work copy and maps go away but its source stays in the application
        // directory. The graph is cleared at the end so later installs start from an empty graph.
        org.ixretia.wasp.admin.Package [] packages = (org.ixretia.wasp.admin.Package [])qNameDAG.getSortedObjects().toArray(new org.ixretia.wasp.admin.Package[0]);
        if(packages != null) {
            for (int i = 0; i < packages.length; i++) {
                org.ixretia.wasp.admin.Package pckg = packages[i];
                if(pckg!=null) {
                    PackageInfoEx pckgInfEx = (PackageInfoEx)packageIDs.get(pckg);
                    if(pckgInfEx!=null) {
                        try {
                            loadPackage(pckg, false);                    
                        } catch (Exception e) {
                            log.error("Can't load package ["+pckg.context+"]["+pckg.targetNamespace+"]["+pckg.name+"]", e);
                            // Delete error package
                            try {
                                uninstallPackage(pckg, true, false);
                            } catch (Exception ee) {
                            	log.error("Error when unistalling wrong DD ["+pckg.context+"]["+pckg.targetNamespace+"]["+pckg.name+"]", ee);
                            }
                        }
                    }
                }
            }
        }
        qNameDAG.clear();
    }
    
    /**
     * Copies the stream into a temporary JAR, stopping when read returns 0 or less. The JAR must
     * contain WASP-INF/package.xml. It is then installed without replacing an existing instance,
     * loaded, and its source deleted on failure. Because the temporary name carries the prefix,
     * the package is named after its descriptor.
     */
    public synchronized org.ixretia.wasp.admin.Package installPackage(String context, boolean disabled, InputStream fromStream) throws PackageException, IOException {
        // Copy package
        File jar = File.createTempFile(TEMPORARY_PACKAGE_FILE_NAME, ".jar");
        jar.deleteOnExit();
        FileOutputStream toStream = new FileOutputStream(jar);
        byte [] buffer = new byte[1000];
        int read;
        try {
            while((read = fromStream.read(buffer)) > 0) {
                toStream.write(buffer, 0, read);
            }
        } finally {
            toStream.close();
        }

        org.ixretia.wasp.admin.Package newPckg = null;
        JarFile pckg = null;
        try {
            pckg  = new JarFile(jar);
            if (pckg.getJarEntry("WASP-INF/package.xml") == null) {
                throw new PackageException("Package doesn't contain deployment descriptor file WASP-INF/package.xml");
            }
            // Closed before the install so the file can be moved. The close in finally covers the
            // path where the descriptor check throws.
            pckg.close();
            newPckg = reinstallPackageInternal(context, disabled, jar, false, false, true, true);            
        } finally {
            if (pckg != null) {
                pckg.close();
            }
            jar.delete();            
        }
        
        return newPckg;
    }
    
    /**
     * Load client package to configurator, create data object - that is push information about services
     * into configurator.
     *
     * @param newPckg Package for loaing.
     * @exception DeploymentException Error when deploying package
     * @exception IOException Error when getting necessary data form package stream
     * @exception Exception Error when generating configuration
     */
    private void loadClientPackage(org.ixretia.wasp.admin.Package newPckg) throws DeploymentException, IOException, Exception {
        // Classpath packages live in the root context. The timestamp of the source file or JAR is
        // -1 when it cannot be found, which is only warned about. A migrated descriptor is
        // serialized to memory and read again under its cache location, so relative resources
        // resolve against the cache directory before the mode 1 read.
        String context = "";
        
        //PackageInfo
        if(newPckg==null) {
            throw new DeploymentException("Internal error: newPckg parameter is null");            
        }
        URL pckgUrl = (URL) classPathPackages.get(newPckg);
        // Timestamp of the package source 
        long pckgTimestamp = getClientPackageTimestamp(pckgUrl);
        if (pckgTimestamp == -1) {
            log.warn("Cannot find out timestamp of classpath package "+pckgUrl);
        }
        if(pckgUrl == null) {
            throw new DeploymentException("Internal error: classPathPackages doesn't contain package "+newPckg);
        }

        Context cxt = (Context) contexts.get(context);
        if(cxt == null) {
            throw new DeploymentException("Internal error: context "+context+" doesn't exist");
        }
        Builder builder = cxt.ddBuilder;
        if(builder==null) {
            throw new DeploymentException("Internal error: builder for context "+context+" doesn't exist");
        }
        
        QName packageQname = new QName(newPckg.targetNamespace, newPckg.name);
        builder.setResolvingMode(0);
        DeploymentDescriptor dd = builder.read(packageQname);
        
        // Update descriptor if it has old namespace
        boolean migrated = DescriptorMigrator.migrate(dd);
        if (migrated) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Writer writer = Writer.createWriter();
            writer.write(dd, outputStream);
            outputStream.close();
            ((BuilderImpl)builder).remove(packageQname);

            // The cache directory is name + version + "_" + timestamp, with "1.0" for a missing
            // version. For example, name Calc, version 2.0 and timestamp 1700 give "Calc2.0_1700".
            // A rebuilt JAR has a new timestamp and so gets a fresh directory instead of a stale
            // wasp.xml.
            String pckgDirName = dd.getName()+(dd.getVersion() == null ? "1.0" : dd.getVersion().getVersionString())+"_"+pckgTimestamp;
            File pckgDir = new File(appDir, pckgDirName);
            File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
            // Read migrated package under its cache location
            dd = builder.read(PackageHelper.toURL(ddFile).toExternalForm(), new ByteArrayInputStream(outputStream.toByteArray()));
        }

        // Load DD from builder and prepare it to building
        builder.setResolvingMode(1);
        dd = builder.read(packageQname);
        if(dd==null) {
            throw new DeploymentException("Internal error: DD is null");
        }
        
        // Generate configuration with or without the cache directory
        if (useCache) {
            loadWithCache(newPckg, dd, pckgUrl, migrated, pckgTimestamp);
        } else {        
            loadWithoutCache(newPckg, dd, pckgUrl);
        }
    }
    
    /**
     * Computes the same directory name as loadClientPackage, so the migrated descriptor's location
     * and the cache agree. A sibling lock file, for example "Calc2.0_1700lock", coordinates
     * writers. If the config exists, it waits for the lock and uses it. If this call creates the
     * lock, it writes the descriptor, config and policy, then deletes the lock in finally.
     * Otherwise it waits for the other writer.
     */
    private void loadWithCache(org.ixretia.wasp.admin.Package newPckg, DeploymentDescriptor dd, URL pckgUrl, boolean migrated, long pckgTimestamp) throws DeploymentException, IOException, Exception {
        // There is a package in cache
        String pckgDirName = dd.getName()+(dd.getVersion() == null ? "1.0" : dd.getVersion().getVersionString())+"_"+pckgTimestamp;
        File pckgDir = new File(appDir, pckgDirName);
        File ddFile = new File(pckgDir, PackageHelper.DD_FILE_PATH);
        File configFile = new File(pckgDir, PackageHelper.WASP_CONFIG_FILE_PATH);
        
        // Set location of dd file (pckgDirName is changing for every package writing, therefore absolute
        // position of policy and schema resources can change invisibly)
        ((DeploymentDescriptorImpl)dd).setCanSetLocation(true);
        dd.setLocation(PackageHelper.toURL(ddFile).toExternalForm());

        // Create directory for the dd - if the directory exists, there cold be another thread modifying the directory
        File lock = new File(pckgDir.getAbsolutePath()+"lock");
        
        if (configFile.exists()) {
            PackageHelper.waitingForUnlock(lock);
            configurator.update(configFile);             
        } else if (PackageHelper.createLock(lock)) {
            try {
	            if (!migrated) { 
	                writeDDfromUrl(pckgUrl, pckgDir);
	            } else {
	                writeDDfromDD(pckgUrl, dd, pckgDir);
	            }
                generateConfig(dd, configFile);
                writePolicyFromUrl(pckgUrl, pckgDir);
            } finally {
                lock.delete();		
            }
            // Notify configurator
            configurator.update(configFile);
        } else {
            PackageHelper.waitingForUnlock(lock);
            configurator.update(configFile);
        }

        // The ID uses the system context, not the root, because ddToConfig for classpath packages
        // is given systemContext as the context.
        String pckgID = DescriptorConverter.encodeName(systemContext, newPckg.targetNamespace, newPckg.name);
        Configurable configurable = configurator.getConfigurable("config", pckgID);
        if(configurable != null) {
            String policyUrl = pckgDir.toURL().toExternalForm() + "/"+"WASP-INF/policy.xml";
            InputStream policy = getPolicyAsInputStream(pckgDir);
            try {
                notifyRepositories(configurable, policyUrl, policy, true);
            } finally {
                if (policy != null) {policy.close();}
            }
        }
    }
    
    /**
     * Converts in memory and gives the configurator the package URL as the source. The policy is
     * looked for beside package.xml under the same base; if it cannot be opened, the stream stays
     * null and notifyRepositories skips policy handling.
     */
    private void loadWithoutCache(org.ixretia.wasp.admin.Package newPckg, DeploymentDescriptor dd, URL pckgUrl) throws DeploymentException, IOException, Exception {
        // Convert DD to configuration without checking				
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            DescriptorConverter.ddToConfig(dd, output, systemContext, systemContext, classLoader, false);
        } catch (Exception e) {
            log.error("Can't convert DD to config "+dd.getLocation());
            if (output != null) {output.close();}
            throw e;			
        } finally {
            if (output != null) {output.close();}
        }
        // Notify configurator
        configurator.update(new ByteArrayInputStream(output.toByteArray()), pckgUrl.toExternalForm());
        
        String pckgID = DescriptorConverter.encodeName(systemContext, newPckg.targetNamespace, newPckg.name);
        Configurable configurable = configurator.getConfigurable("config", pckgID);
        if(configurable != null) {
            InputStream inputStream = null;
            URL policyURL = null;
            String pckg = pckgUrl.toExternalForm();
            int index = pckg.indexOf("WASP-INF/package.xml");
            if (index != -1) {
                String base = pckg.substring(0, index);
                policyURL = new URL(base + "WASP-INF/policy.xml");
                pckgUrl = policyURL;
                try {
                    inputStream = policyURL.openStream();  
                } catch (Exception e) { 
                }
            }
    		String policyUrl = policyURL != null ? policyURL.toExternalForm() : null;
            try {
                notifyRepositories(configurable, policyUrl, inputStream, true);
            } finally {
                if (inputStream != null) {inputStream.close();}
            }
        }
    }
   
    /**
     * Deletes the config file when conversion fails, because loadWithCache treats an existing file
     * as complete and would otherwise reuse a broken config on the next start.
     */
    private void generateConfig(DeploymentDescriptor dd, File configFile) throws Exception {
        FileOutputStream output = new FileOutputStream(configFile);
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            DescriptorConverter.ddToConfig(dd, output, systemContext, systemContext, classLoader, false);
        } catch (Exception e) {
            log.error("Can't convert DD to config "+dd.getLocation());
            if (output != null) {output.close();}
            // Delete wrong configurations
            configFile.delete();
            throw e;
        } finally {
            if (output != null) {output.close();}
        }
    }
   
    /**
     * Copies the descriptor bytes unchanged from the classpath URL. The directory then takes the
     * descriptor's modification time. Any failure is wrapped in a DeploymentException.
     */
    private void writeDDfromUrl(URL packageUrl, File pckgDir) throws DeploymentException {
        try {
            if (!pckgDir.exists()) {
                pckgDir.mkdirs();        	
            }
            if (!pckgDir.isDirectory()) {
                throw new FileNotFoundException(pckgDir+" isn't directory or can't be created");
            }

			File ddFile = PackageHelper.createFileWithDirectories(PackageHelper.DD_FILE_PATH, pckgDir);
            
            // Copy dd.xml
            FileOutputStream outputStream = new FileOutputStream(ddFile);
            InputStream inputStream = null;
            try {
                byte[] buffer = new byte[1024];
                inputStream = packageUrl.openStream();
                int read;
                while((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0, read);
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                outputStream.close();
            }
             
            // Change creation time    
            pckgDir.setLastModified(ddFile.lastModified());
        } catch (Exception e) {
            throw new DeploymentException("Error during unpacking package.xml from "+packageUrl.toExternalForm(), e);
        }        
    }    

    /**
     * Serializes DeploymentDescriptor in cache. 
     * @param packageUrl URL of DD, must be package URL,
     * @param dd DD for serializing, 
     * @param pckgDir directory for serialization
     */
    private void writeDDfromDD(URL packageUrl, DeploymentDescriptor dd, File pckgDir) throws DeploymentException {
        // Used instead of the raw copy when the descriptor was migrated, so the cache holds the
        // migrated form that the builder already read under this location.
        try {
            if (!pckgDir.exists()) {
                pckgDir.mkdirs();        	
            }
            if (!pckgDir.isDirectory()) {
                throw new FileNotFoundException(pckgDir+" isn't directory or can't be created");
            }

            File ddFile = PackageHelper.createFileWithDirectories(PackageHelper.DD_FILE_PATH, pckgDir);
            
            // Serialize dd.xml
            FileOutputStream outputStream = new FileOutputStream(ddFile);
            try {
                Writer writer = Writer.createWriter();
                writer.write(dd, outputStream);
            } finally {
                outputStream.close();
            }
             
            // Change creation time    
            pckgDir.setLastModified(ddFile.lastModified());
        } catch (Exception e) {
            throw new DeploymentException("Error during unpacking package.xml from "+packageUrl.toExternalForm(), e);
        }        
    }
    
    /**
     * Derives the policy URL beside package.xml. A policy that cannot be opened counts as no
     * policy and returns quietly, and a URL without WASP-INF/package.xml copies nothing. Only an
     * existing policy is copied, and the directory takes its modification time.
     */
    private void writePolicyFromUrl(URL pckgUrl, File policyDir) throws DeploymentException {
        try {
            InputStream inputStream = null;
            String pckg = pckgUrl.toExternalForm();
            int index = pckg.indexOf("WASP-INF/package.xml");
            if (index != -1) {
                String base = pckg.substring(0, index);
                URL policyURL = new URL(base + "WASP-INF/policy.xml");
                pckgUrl = policyURL;
                try {
                    inputStream = policyURL.openStream();  
                } catch (Exception e) { 
                    return;
                }
            }

            if (!policyDir.exists()) {
                policyDir.mkdirs();
            }
            if (!policyDir.isDirectory()) {
                throw new FileNotFoundException(policyDir+" isn't directory or can't be created");
            }

            if (inputStream != null) {
                File policyFile = PackageHelper.createFileWithDirectories(PackageHelper.POLICY_FILE_PATH, policyDir);

                // Copy policy.xml
                FileOutputStream outputStream = new FileOutputStream(policyFile);
                byte[] buffer = new byte[1024];
                int read;
                while((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0, read);
                }
                outputStream.close();
                inputStream.close();
             
                // Change creation time
                policyDir.setLastModified(policyFile.lastModified());
            }
        } catch (Exception e) {
            throw new DeploymentException("Error during unpacking policy.xml from "+pckgUrl.toExternalForm(), e);
        }        
    }    

    /**
     * Find out timestamp of client package.
     * @param packageUrl Package from classpath
     * 
     * @return Timestamp of deploy descriptor or -1
     */
    private long getClientPackageTimestamp(URL packageUrl) {
        // A file URL gives the file's time. Otherwise the time comes from the JAR behind a
        // JarURLConnection, first tried on the URL itself and then on a "jar" URL built from its
        // file part. It returns -1 when no JAR is found, the file is missing, or an IOException
        // occurs.
        try {
            if("file".equals(packageUrl.getProtocol())) {
                File file = new File(packageUrl.getFile()); 
                if(file.exists()) {
                    return file.lastModified();
                }
            } else {
            	File jarFile = null;
                URLConnection urlConnection = packageUrl.openConnection();
                if (urlConnection instanceof JarURLConnection) {
                	JarURLConnection jarURLConnection = (JarURLConnection)urlConnection;
                	jarFile = new File(jarURLConnection.getJarFile().getName());
                } else {
                    URL url = new URL("jar", packageUrl.getHost(), new File(packageUrl.getFile()).toURL().toExternalForm());
                    urlConnection = url.openConnection();
                    if (urlConnection instanceof JarURLConnection) {
                        JarURLConnection jarURLConnection = (JarURLConnection)urlConnection;
                        jarFile = new File(jarURLConnection.getJarFile().getName());
                    }
                }
                if(jarFile != null) {
                    if(jarFile.exists()) {
                        return jarFile.lastModified();
                    }
                }
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }        
    }
    
    /**
     * Check if context or subcontext of context contains any package with the same targetnamespace and name of package.
     * @param context Context for installation
     * @param targetNamespace Target namespace of package
     * @param name Name of package
     * @exception DeploymentException Uppler package has the same name
     */
    private void canInstall(String context, String targetNamespace, String name) throws DeploymentException {
        // The trailing slash makes prefix tests match whole path segments: context "a" gives "a/",
        // which matches contexts "a" and "a/b" but not "ab". The root context ("/") matches every
        // context. The second loop walks up through the ancestors: "a/b/" checks "a/b", then "a",
        // then "". A match in any of these throws.
        String tmpContext = context.replace(File.separatorChar, '/')+"/";
        Iterator contexts = this.contexts.keySet().iterator();
        while(contexts.hasNext()) {
            String c = (String)contexts.next();
            if(tmpContext.equals("/")) {
                org.ixretia.wasp.admin.Package newPckg = new org.ixretia.wasp.admin.Package(c, targetNamespace, name);
                if(packageIDs.containsKey(newPckg)) {
                    // All context - package excist in subcontext
                    throw new DeploymentException("Package ["+targetNamespace+"]["+name+"] is already installed in ["+c+"] context");
                }                
            } else {
                String tmpc = c+"/";
                if(tmpc.startsWith(tmpContext)) {
                    // Is subcontext check the packages in the subcontext
                    org.ixretia.wasp.admin.Package newPckg = new org.ixretia.wasp.admin.Package(c, targetNamespace, name);
                    if(packageIDs.containsKey(newPckg)) {
                        // Package doesn't nest
                        throw new DeploymentException("Package ["+targetNamespace+"]["+name+"] is already installed in ["+c+"] context");
                    }                     
                }
            }
        }
        while (tmpContext.length()>0) {
            int index = tmpContext.lastIndexOf("/");
            if(index!=-1) {
                tmpContext = tmpContext.substring(0, index);
            } else {
                tmpContext = "";
            }
            org.ixretia.wasp.admin.Package newPckg = new org.ixretia.wasp.admin.Package(tmpContext, targetNamespace, name);
            if(packageIDs.containsKey(newPckg)) {
                throw new DeploymentException("Package ["+targetNamespace+"]["+name+"] is already installed in ["+tmpContext+"] context");
            }
        }
    }
    
    /**
     * Unpack package and save metadata about package - source jar file and release directory.
     * @param dd Descriptor (must be read from server descriptor) 
     * @param workDir Work directory of package
     * @param source Source jar
     * @exception IOException Error when unpacking
     */
    private void unpackPackage(DeploymentDescriptor dd, File workDir, File source) throws IOException {
        // Client packages are unpacked without .class entries, and the whole JAR is copied into
        // the lib directory, where initializeClassLoader picks it up. Other packages are unpacked
        // in full. The descriptor takes the JAR's time for updateDir's comparison, and any old
        // wasp.xml is deleted so loadPackage generates a new one.
        JarInputStream fromStream = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // Unpack
            fromStream = new JarInputStream(new FileInputStream(source));
            if (dd.isClientPackage()) {
                String[] excludeSuffix = new String[]{new String(".class")};
                PackageHelper.unpack(fromStream, workDir, false, excludeSuffix);
        
                // Copy files to wasp lib directory
                File lib = new File(workDir, PackageHelper.WASP_LIB_FILE_PATH);
                if (!lib.exists()) {
                    lib.mkdirs();
                }
                if (!lib.isDirectory()) {
                    throw new FileNotFoundException(lib+" isn't directory or can't be created");
                }
                inputStream = new FileInputStream(source);
                outputStream = new FileOutputStream(new File(lib, source.getName()));
                byte[] buffer = new byte[1024];
                int read;
                while((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer,0, read);
                }
            } else {
            	PackageHelper.unpack(fromStream, workDir);
            }
         
            // Change creation time    
            File ddFile = new File(workDir, PackageHelper.DD_FILE_PATH);
            ddFile.setLastModified(source.lastModified());

            // Delete configuration (it'll be generated next time by wasp)
            File configFile = new File(workDir, PackageHelper.WASP_CONFIG_FILE_PATH);
            if (configFile.exists()) {
                configFile.delete();
            }             
        } finally {
            if (fromStream != null) {
                fromStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }            
        }    
    }
        
    /**
     * Install package (JAR file) into specified context.
     * Example:
     *  - context = "animals/dog" 
     *  - wsdl targetNamespace = "http://example/"
     *  - wsdl name = "wasp"
     *  
     *  application directory will  be created
     *     <AppDir>/animals/dog/wasp.jar
     *  work directory will be created
     *     <WorkDir>/animals/dog/wasp.jar
     *     <WorkDir>/animals/dog/wasp.jar/WASP-INF/package.xml
     *     <WorkDir>/animals/dog/wasp.jar/WASP-INF/wasp.xml    
     *
     * @param context Context for package where package is installed.
     * @param disabled Package is disabled 
     * @param jar Jar file with package.
     */
    public synchronized org.ixretia.wasp.admin.Package installPackage(String context, boolean disabled, File jar) throws PackageException, IOException {
        // Installs from a file without replacing an existing instance, loads it, and deletes the
        // source on failure.
        return reinstallPackageInternal(context, disabled, jar, false, false, true, true);
    }
    
    /**
     * Method sets system class spaces and informs module repository and wasp server about new service assembly.
     */
    private void notifyRepositories(Configurable config, String policyUrl, InputStream policy, boolean install) throws DeploymentException {
        // Repositories are looked up one by one; one that is not found stays null and only causes
        // an error when an entry owned by this package needs it. Ownership means an entry's
        // reference location equals the config's. On install, class spaces are added first so
        // later entries can load classes; on removal they are removed last. The first failing call
        // aborts all later steps.
        WaspSerializationHelper.clearProperties();
        String referenceLocation = config.getReferenceLocation();
        ModuleRepository moduleRepository = null;
        TransportRepository transportRepository = null;
        InterceptorRepository interceptorRepository = null;
        HeaderProcessorRepository headerProcessorRepository = null;
        EncodingRepository encodingRepository = null;
        SerializationRepositoryImpl serializationRepository = null;
        PortTypeMappingRegistry portTypeMappingRegistry = null;
        Dispatcher dispatcher = null;
        HandlerRepository handlerRepository = null;
        IListenerRepository listenerRepository = null;
        IPolicyManager policyManager = null;
        
        try {
            moduleRepository = (ModuleRepository) org.garnetor.wasp.Context.getInstance("com.garnetor.wasp.ModuleRepository");
        } catch (InstanceNotFoundException e) {
        }
        
        try {
            transportRepository = (TransportRepository) org.garnetor.wasp.Context.getInstance("org.garnetor.transport.TransportRepository");
        } catch (InstanceNotFoundException e) {
        }

        try {
            interceptorRepository = (InterceptorRepository) org.garnetor.wasp.Context.getInstance("com.garnetor.wasp.interceptor.InterceptorRepository");
        } catch (InstanceNotFoundException e) {
        }
        
        try {
            listenerRepository = (IListenerRepository) org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.webservice.ListenerRepository");
        } catch (InstanceNotFoundException e) {
        }        
        
        try {
            headerProcessorRepository = (HeaderProcessorRepository) org.garnetor.wasp.Context.getInstance("com.garnetor.xmlrpc.header.HeaderProcessorRepository");
        } catch (InstanceNotFoundException e) {
        }

        try {
            encodingRepository = (EncodingRepository) org.garnetor.wasp.Context.getInstance("com.garnetor.xmlrpc.encoding.EncodingRepository");
        } catch (InstanceNotFoundException e) {
        }
        
        try {
            serializationRepository = (SerializationRepositoryImpl) org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
        } catch (InstanceNotFoundException e) {
        }
        
        try {
            portTypeMappingRegistry = (PortTypeMappingRegistry) org.garnetor.wasp.Context.getInstance("com.garnetor.wasp.PortTypeMappingRegistry");
        } catch (InstanceNotFoundException e) {
        }
        
        try {
            dispatcher = (Dispatcher) org.garnetor.wasp.Context.getInstance("com.garnetor.wasp.server.Dispatcher");
        } catch (InstanceNotFoundException e) {
        }

        try {
            handlerRepository = (HandlerRepository) org.garnetor.wasp.Context.getInstance("wasp.core.jaxrpc_handler_repository");
        } catch (InstanceNotFoundException e) {
        }

        try {
            policyManager = (IPolicyManager) org.garnetor.wasp.Context.getInstance("org.ixretia.wasp.policy.PolicyManager");
        } catch (InstanceNotFoundException e) {
        }        

        Configurable [] entries;
        if (install) {
            entries = configurator.getTopEntries("classSpace");
            if (entries != null) {
                for(int i=0; i<entries.length; i++) {
                    if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            ClassSpaceHelper.addClassSpace(entries[i]);
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ClassSpaces", e);
                        }
                    }
                }
            }
        }

        entries = configurator.getTopEntries("module");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (moduleRepository == null) {
                        throw new DeploymentException("ModuleRepository is null.");
                    }           
                    try {
                        if (install) {
                            moduleRepository.addModule(entries[i]);
                        } else {
                            moduleRepository.removeModule(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating ModuleRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("transport");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (transportRepository == null) {
                        throw new DeploymentException("TransportRepository is null.");
                    }           
                    try {
                        if (install) {
                            transportRepository.addTransport(entries[i], true);
                        } else {
                            transportRepository.removeTransport(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating TransportRepository", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("interceptor");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (interceptorRepository == null) {
                        throw new DeploymentException("InterceptorRepository is null.");
                    }           
                    try {
                        if (install) {
                            interceptorRepository.addInterceptor(entries[i]);
                        } else {
                            interceptorRepository.removeInterceptor(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating InterceptorRepository", e);
                    }
                }
            }
        }
        
        entries = configurator.getTopEntries("InterceptorChain");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (interceptorRepository == null) {
                        throw new DeploymentException("InterceptorRepository is null.");
                    }           
                    try {
                        if (install) {
                            interceptorRepository.addChain(entries[i]);
                        } else {
                            interceptorRepository.removeChain(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating InterceptorRepository", e);
                    }
                }
            }
        }        
        
        entries = configurator.getTopEntries("listener");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (listenerRepository == null) {
                        throw new DeploymentException("ListenerRepository is null.");
                    }           
                    try {
                        if (install) {
                            listenerRepository.addListener(entries[i]);
                        } else {
                            // A listener is removed under its name from both the endpoint and the
                            // client listener sets, since install uses the single addListener.
                            listenerRepository.removeServiceEndpointListener(entries[i].getName());
                            listenerRepository.removeServiceClientListener(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating ListenerRepository", e);
                    }
                }
            }
        }
        
        entries = configurator.getTopEntries("HeaderInstance");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (headerProcessorRepository == null) {
                        throw new DeploymentException("HeaderProcessorRepository is null.");
                    }           
                    try {
                        if (install) {
                            headerProcessorRepository.addHeaderProcessor(entries[i]);
                        } else {
                            headerProcessorRepository.removeHeaderProcessor(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating HeaderProcessorRepository", e);
                    }
                }
            }
        }
        
        // Headers and Handlers entries are handled as one list, and each entry is registered with
        // both the header processor repository and the handler repository. getDefaultHeadersID and
        // getDefaultHandlersID return the same ID for this reason.
        List allEntries = new ArrayList();
        allEntries.addAll(Arrays.asList(configurator.getTopEntries("Headers")));
        allEntries.addAll(Arrays.asList(configurator.getTopEntries("Handlers")));
        Iterator it = allEntries.iterator();
        
        while(it.hasNext()) {
            Configurable entry = (Configurable)it.next();
            if(entry.getReferenceLocation()!=null && entry.getReferenceLocation().equals(referenceLocation)) {
            if (headerProcessorRepository == null) {
                throw new DeploymentException("HeaderProcessorRepository is null.");
            }
            if (handlerRepository == null) {
                throw new DeploymentException("HandlerRepository is null.");
            }
                try {
                    if (install) {
                        headerProcessorRepository.addHeaderProcessorDeclaration(entry);
                        handlerRepository.registerHandlerChain(entry);
                    } else {
                        headerProcessorRepository.removeHeaderProcessorDeclaration(entry.getName());
                        handlerRepository.unregisterHandlerChain(entry);
                    }
                } catch (Exception e) {
                throw new DeploymentException("Error during updating HeaderProcessor(Handler)Repository", e);
            }               
            }
        }
        
        entries = configurator.getTopEntries("encoding");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (encodingRepository == null) {
                        throw new DeploymentException("EncodingRepository is null.");
                    }           
                    try {
                        if (install) {
                            encodingRepository.addEncoding(entries[i]);
                        } else {
                            encodingRepository.removeEncoding(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating EncodingRepository", e);
                    }
                }
            }
        }
        
        entries = configurator.getTopEntries("serialization");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (serializationRepository == null) {
                        throw new DeploymentException("SerializationRepository is null.");
                    }           
                    try {
                        if (install) {
                            serializationRepository.addSerialization(entries[i]);
                        } else {
                            serializationRepository.removeSerialization(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating SerializationRepositoryImpl", e);
                    }
                }
            }
        }
        
        entries = configurator.getTopEntries("faultSerialization");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (serializationRepository == null) {
                        throw new DeploymentException("SerializationRepository is null.");
                    }           
                    try {
                        if (install) {
                            serializationRepository.addFaultSerialization(entries[i]);
                        } else {
                            serializationRepository.removeFaultSerialization(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating SerializationRepositoryImpl", e);
                    }
                }
            }
        } 
        
        entries = configurator.getTopEntries("portTypeMappingRegistryConfig");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (portTypeMappingRegistry == null) {
                        throw new DeploymentException("PortTypeMappingRegistry is null.");
                    }           
                    try {
                        if (install) {
                            portTypeMappingRegistry.addPortTypeMappingRegistryConfig(entries[i]);
                        } else {
                            portTypeMappingRegistry.removePortTypeMappingRegistryConfig(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating PortTypeMappingRegistry", e);
                    }
                }
            }
        }

        entries = configurator.getTopEntries("ServiceInstance");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (dispatcher == null) {
                        throw new DeploymentException("ServiceManager is null.");
                    } 
                    try {
                        if (install) {
                            dispatcher.addServiceInstance(entries[i]);
                        } else {
                            dispatcher.removeServiceInstance(entries[i].getName());
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating ServiceManager", e);
                    }
                }
            }
        }

        // Add/Remove service binding
        if(!initializing) {
            entries = configurator.getTopEntries("ServiceBinding");
            if (entries != null) {
                for(int i=0; i<entries.length; i++) {
                    if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        if (dispatcher == null) {
                            throw new DeploymentException("ServiceManager is null.");
                        }   
                        try {                    
                            if (install) {
                                dispatcher.addServiceBinding(entries[i]);
                            } else {
                                dispatcher.removeServiceBinding(entries[i].getName());
                            }
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ServiceManager", e);
                        }
                    }
                }
            }
        }
        
        // Add/Remove service binding
        if(!initializing) {
            entries = configurator.getTopEntries("GetServiceBinding");
            if (entries != null) {
                for(int i=0; i<entries.length; i++) {
                    if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        if (dispatcher == null) {
                            throw new DeploymentException("ServiceManager is null.");
                        } 
                        try {                    
                            if (install) {
                                dispatcher.addServiceBinding(entries[i]);
                            } else {
                                dispatcher.removeServiceBinding(entries[i].getName());
                            }
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ServiceManager", e);
                        }
                    }
                }
            }
        }
        
        // Add/Remove policy assertation
        entries = configurator.getTopEntries("policyAssertion");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (policyManager == null) {
                        throw new DeploymentException("PolicyManager is null.");
                    } 
                    try {                    
                        if (install) {
                            policyManager.addPolicyElement(entries[i]);
                        } else {
                            policyManager.removePolicyElement(entries[i]);
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating PolicyManager", e);
                    }
                }
            }
        }
 
        // Add/Remove domain expression
        entries = configurator.getTopEntries("domainExpression");
        if (entries != null) {
            for(int i=0; i<entries.length; i++) {
                if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                    if (policyManager == null) {
                        throw new DeploymentException("PolicyManager is null.");
                    } 
                    try {                    
                        if (install) {
                            policyManager.addPolicyElement(entries[i]);
                        } else {
                            policyManager.removePolicyElement(entries[i]);
                        }
                    } catch (Exception e) {
                        throw new DeploymentException("Error during updating PolicyManager", e);
                    }
                }
            }
        }        
        
        // Add/Remove policy
        if (policy != null) {
            // The policy is added with its stream and removed by URL alone. The stream is closed
            // here whatever the outcome, and close errors are ignored.
            if (policyManager == null) {
                throw new DeploymentException("PolicyManager is null.");
            } 
            try {                    
                if (install) {
                    policyManager.addPolicy(policyUrl, policy);                         
                } else {
                    policyManager.removePolicy(policyUrl);
                }
            } catch (Exception e) {
                throw new DeploymentException("Error during updating PolicyManager", e);
            } finally {
                if (policy != null) {
                    try {
                        policy.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        
        if (!install) {
            entries = configurator.getTopEntries("classSpace");
            if (entries != null) {
                for(int i=0; i<entries.length; i++) {
                    if(entries[i].getReferenceLocation()!=null && entries[i].getReferenceLocation().equals(referenceLocation)) {
                        try {
                            ClassSpaceHelper.removeClassSpace(entries[i].getName());
                        } catch (Exception e) {
                            throw new DeploymentException("Error during updating ClassSpaces", e);
                        }
                    }
                }        
            }
        } 
    }
    /**
     * Uninstall package from specified context.
     * @param pckg Package which is undeployed.
     * @param force Uninstall the package even if other packages depend on it.
     * @exception PackageException Package can't be undeployed
     */
    public synchronized void uninstallPackage(org.ixretia.wasp.admin.Package pckg, boolean force) throws PackageException {
        // Synchronized entry point that also deletes the package source from the application
        // directory.
        uninstallPackage(pckg, force, true);
    }
    
    /**
     * Uninstall package from specified context.
     * 
     * @param pckg Package which is undeployed.
     * @param force Uninstall the package even if other packages depend on it.
     * @param deleteSource Deletes the source package.
     * @exception PackageException Thrown when package can't be undeployed
     */    
    public void uninstallPackage(org.ixretia.wasp.admin.Package pckg, boolean force, boolean deleteSource) throws PackageException {
        // The package must be registered. updateDependencies may refuse the removal first. The
        // repositories are told to drop the package's entries, then it is removed from its context
        // list, its builder, both maps and disk. configurator.update() runs last, after the work
        // copy and its wasp.xml are gone. Both DeploymentException and RuntimeWrappedException
        // surface as PackageException.
        try {
            if(pckg == null) {
                throw new DeploymentException("Please, specify a package to undeploy");
            }
            if(pckg.context==null) {
                throw new DeploymentException("Please, specify a package context");
            }
            if(pckg.targetNamespace==null) {
                throw new DeploymentException("Please, specify a package targetNamespace");
            }
            if(pckg.name==null) {
                throw new DeploymentException("Please, specify a package name");
            }

            log.info("Uninstalling package ["+pckg.context+"]["+pckg.targetNamespace+"]["+pckg.name+"]");            
            
            String context = pckg.context;
            
            PackageInfoEx infoEx = (PackageInfoEx)packageIDs.get(pckg);            
            if (infoEx == null) {
                throw new DeploymentException("Package ["+context+"]["+pckg.targetNamespace+"]["+pckg.name+"] isn't installed");
            }

            // Update dependencies
            updateDependencies(pckg, force);
            
            // Remove assembly
            String pckgID = DescriptorConverter.encodeName(context, pckg.targetNamespace, pckg.name);
            Configurable configurable = configurator.getConfigurable("config", pckgID);
            if(configurable != null) {
                String policyUrl = null;
                try {
                    policyUrl = infoEx.directory.toURL().toExternalForm() + "/"+"WASP-INF/policy.xml";
                } catch (MalformedURLException e1) {
                } 
                InputStream policy = getPolicyAsInputStream(infoEx.directory);
                try {
                    notifyRepositories(configurable, policyUrl, policy, false);
                } finally {
                    if (policy != null) {
                        try {
                            policy.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // Remove from builder
            Context cxt = (Context) contexts.get(context);
            if(cxt == null) {
                throw new DeploymentException("Can't find context: "+context);
            }

            for (int i=0; i<cxt.packages.size(); i++) {
                if (((PackageInfoEx)cxt.packages.get(i)).pckg.equals(pckg)) {
                    cxt.packages.remove(i);
                    break;
                }
            }
            PackageInfoEx pckgInfoEx = (PackageInfoEx)packageIDs.get(pckg);
            if(pckgInfoEx != null) {
                try {
                    File ddFile = new File(pckgInfoEx.directory, PackageHelper.DD_FILE_PATH);
                    ((BuilderImpl)cxt.ddBuilder).remove(PackageHelper.toURL(ddFile).toExternalForm());
                } catch (MalformedURLException e) {
                    log.error("Internal error: can't remove package from builder "+pckg);
                }
            }
            // Rebuilds the same path key registerPackage used: dirName in the root context,
            // otherwise context/dirName.
            if(packages.remove("".equals(context)?(infoEx.dirName):(context+'/'+infoEx.dirName)) == null) {
                log.error("Internal error: packages doesn't contain package "+context+'/'+infoEx.dirName);
            }
            if(packageIDs.remove(pckg) == null) {
                log.error("Internal error: package IDs doesn't contain package "+pckg);
            }
            
            // Delete package
            PackageHelper.deleteDir(infoEx.directory);
            if (deleteSource) {
                if (infoEx.source.isDirectory()) {
                    PackageHelper.deleteDir(infoEx.source);
                } else {
                    infoEx.source.delete();
                }
            }            
            configurator.update();
        } catch (DeploymentException e) {
            throw new PackageException(e);
        } catch (RuntimeWrappedException e) {
            throw new PackageException("Can't update configurator", e);            
        }
    }
    
    /**
     * Reinstall package in unified internal method.
     * @param context Context of application
     * @param source Windows: Can be filename of jar file or directory. Unix: File, Directory or link.
     * @param reinstall Uninstall previous instance if exists.
     * @param force Force uninstallation of the previous instance
     * @param load Load package into configurator. This may not be loaded if package is contains only interfaces of client package.
     */
    public org.ixretia.wasp.admin.Package reinstallPackageInternal(String context, boolean disabled, File source, boolean reinstall, boolean force, boolean load, boolean deleteSource) throws PackageException, IOException {
        // In phase one the context is checked and created, and the descriptor is probed from the
        // JAR or directory and removed from the builder right after. Any previous instance is
        // uninstalled if reinstalling, and placement is checked; a failure here throws before
        // anything on disk moves. Phase two moves the source into the application directory,
        // unpacks or copies it into the work directory, registers it and optionally loads it. A
        // failure there undoes what was done.
        Context cxt = null;
        DeploymentDescriptor dd = null;
        org.ixretia.wasp.admin.Package pckg = null;
        org.ixretia.wasp.admin.Package newPckg = null;
        PackageInfoEx infoEx = null;
        File pckgDir = null;
        File newSource = null;
        
        ///
        /// Parameter checking
        ///
        
        //Context
        try {
            checkContext(context);
            // Create context
            cxt = createContextWithParentContext(context);
            
            //Read dd
            cxt.ddBuilder.setResolvingMode(0);
            if (source.isFile()) {
                // A JAR is read through a jar: URL pointing at the descriptor entry. The entry is
                // dropped from the builder at once so the probe leaves no descriptor under the JAR
                // location.
                dd = cxt.ddBuilder.read("jar:"+PackageHelper.toURL(source)+"!/"+"WASP-INF/package.xml");
                ((BuilderImpl)cxt.ddBuilder).remove("jar:"+PackageHelper.toURL(source)+"!/"+"WASP-INF/package.xml");
            } else { 
                File ddFile = new File(source, PackageHelper.DD_FILE_PATH);
                dd = cxt.ddBuilder.read(PackageHelper.toURL(ddFile).toExternalForm());
                ((BuilderImpl)cxt.ddBuilder).remove(PackageHelper.toURL(ddFile).toExternalForm());
            }
            // Create package
            pckg = new org.ixretia.wasp.admin.Package(context, dd.getTargetNamespace(), dd.getName());

            //Uninstall previous package if it exists
            if(reinstall) {
                infoEx = (PackageInfoEx)packageIDs.get(pckg);
                if(infoEx!=null) {
                    uninstallPackage(pckg, force, deleteSource);                      
                }
            }
            //Check if there aren't package with the same name in subcontexts or upper context
            canInstall(context, dd.getTargetNamespace(), dd.getName());
        } catch (Exception e) {
            throw new PackageException(e);
        }
        
        //Installing
        try {
            log.info("Installing package "+ source);
            String pckgName = source.getName();
            if (source.isFile()) {
                // A temporary upload is named after its descriptor name, made unique across the
                // application and work directories. Otherwise ".jar" is stripped and newName
                // checks the work directory; if that returns a different name and a JAR with that
                // name is already in the application directory, the name is made unique across
                // both.
                if (pckgName.startsWith(TEMPORARY_PACKAGE_FILE_NAME)) {
                    // Temporary file - name the package after the descriptor
                    pckgName = dd.getName();
                    pckgName = PackageHelper.newName(cxt.appDirectory, cxt.workDirectory, pckgName);
                } else {
                    // Remove postfix .jar
                    if (pckgName.endsWith(".jar")){
                        pckgName = pckgName.substring(0, pckgName.length()-4);
                    }
                    String newName = PackageHelper.newName(cxt.workDirectory, pckgName);
                    if (!pckgName.equals(newName)) {
                        // Exist other package
                        File newJar = new File(cxt.appDirectory, newName+".jar");
                        if (newJar.exists()) {
                            newName = PackageHelper.newName(cxt.appDirectory, cxt.workDirectory, pckgName);
                        } 
                    }
                    pckgName = newName;
                }
                
                // Target locations in application and work directory
                newSource = new File(cxt.appDirectory, pckgName+".jar");
                // Both locations keep the .jar suffix, for example appDir/a/calc.jar and
                // workDir/a/calc.jar, which is the layout updateDir expects at the next start.
                pckgDir = new File(cxt.workDirectory, pckgName+".jar");
                
                //Move to application directory
                PackageHelper.moveTo(source, newSource);
                // From here on pckgName includes .jar and becomes the registered name and the last
                // part of the packages key.
                pckgName = newSource.getName();
                //Unpack package
                unpackPackage(dd, pckgDir, newSource);
            } else {
                //Copy source directory
                pckgDir = new File(cxt.workDirectory, pckgName);
                if (pckgDir.exists()) {
                    // Remove postfix .jar
                    if (pckgName.endsWith(".jar")){
                        pckgName = pckgName.substring(0, pckgName.length()-4);
                    }
                    pckgName = PackageHelper.newName(cxt.appDirectory, cxt.workDirectory, pckgName);
                    pckgDir = new File(cxt.workDirectory, pckgName);
                }
                PackageHelper.copyDir(source, pckgDir, false, null);
                //Move to application directory
                newSource = new File(cxt.appDirectory, pckgName);
                PackageHelper.moveTo(source, newSource);
                pckgName = newSource.getName();
            }
            try {
                // The install check is off because canInstall already ran in phase one.
                newPckg = registerPackage(context, pckgName, pckgDir, newSource, false);
            } catch (DeploymentException e) {
                log.error("Can't register package "+newSource);
                throw e;
            }
            
            if (load) {
                try {
                    newPckg = loadPackage(newPckg, disabled);
                } catch (Exception e) {
                    log.error("Can't load package "+newPckg);
                    throw e;
                } finally {
                    // registerPackage put this package into the graph; clearing it keeps a later
                    // resolveDependencies from loading it again.
                    qNameDAG.clear();
                }
            }
            // Uninstall clears the old instance's dependencies but not its dependents, so packages
            // that depended on it stay linked to the new instance.
            PackageInfoEx newInfoEx = (PackageInfoEx)packageIDs.get(pckg);
            if(infoEx != null) {
                newInfoEx.dependents = infoEx.dependents;
            } 
        } catch (Exception e) {
            // Wrong package
            if(newPckg !=null) {
                try {
                    uninstallPackage(newPckg, true, deleteSource);
                } catch (PackageException ee) {
                    throw new PackageException("Can't install package: "+ e.getMessage() +" this wrong package can't be uninstalled: "+ee.getMessage(), e);
                }
            } else {
                if(pckgDir!=null) {
                    PackageHelper.deleteDir(pckgDir);
                    if (deleteSource && newSource != null) {
                        if (newSource.isDirectory()) {
                            PackageHelper.deleteDir(newSource);
                        } else {
                            newSource.delete();
                        }
                    }
                }
            }
            throw new PackageException(e);
        }        
        return pckg;
    }

    /**
     * Reinstall package.
     * 
     * @param context Context of application
     * @param jar Windows: Can be filename of jar file or directory. Unix: File, Directory or link.
     * @param force Force uninstallation of the previous instance
     */    
    public synchronized org.ixretia.wasp.admin.Package reinstallPackage(String context, boolean disabled, File jar, boolean force) throws PackageException, IOException {        
        // Replaces any existing instance; the old instance's source is deleted during its
        // uninstall.
        return reinstallPackageInternal(context, disabled, jar, true, force, true, true);
    }   
    
    /**
     * Reinstall package.
     * 
     * @param context Context of application
     * @param fromStream Stream with package JAR.
     * @param force Force uninstallation of the previous instance
     */
    public synchronized org.ixretia.wasp.admin.Package reinstallPackage(String context, boolean disabled, InputStream fromStream, boolean force) throws PackageException, IOException {
        // Copy package
        File jar = File.createTempFile(TEMPORARY_PACKAGE_FILE_NAME, ".jar");
        // Same as installPackage from a stream, except that an existing instance is replaced and
        // force is passed on.
        jar.deleteOnExit();

        FileOutputStream toStream = new FileOutputStream(jar);
        byte [] buffer = new byte[1000];
        int read;
        try {
            while((read = fromStream.read(buffer)) > 0) {
                toStream.write(buffer, 0, read);
            }
        } finally {
            toStream.close();
        }

        org.ixretia.wasp.admin.Package newPckg = null;
        JarFile pckg = null;
        try {
            pckg  = new JarFile(jar);
            if (pckg.getJarEntry("WASP-INF/package.xml") == null) {
                throw new PackageException("Package doesn't contain deployment descriptor file WASP-INF/package.xml");
            }
            pckg.close();
            newPckg = reinstallPackageInternal(context, disabled, jar, true, force, true, true);                
        } finally {            
            if (pckg != null) {
                pckg.close();
            }
            jar.delete();            
        }        
        return newPckg;
    }

    /**
     * Get contexts.
     * 
     * @return All contexts.
     */
    public String[] getContexts() {
        // Returns a snapshot array, so later changes to the repository do not show in it.
        synchronized (this) {
            return (String[])contexts.keySet().toArray(new String[0]);
        }
    }

    /**
     * Get all packages.
     * 
     * @return List of packages.
     */
    public PackageInfo[] getAllPackages() {
        synchronized (this) {
            return (PackageInfo[])packages.values().toArray(new PackageInfo[0]);
        }
    }


    /**
     * Return the packages in context.
     * @param context context for required packages.
     * @return The package in selected context or null if context doesn't exist
     */
    public PackageInfo[] getPackages(String context) {
        // Returns null for an unknown context; otherwise a snapshot of that context's package
        // list.
        synchronized (this) {
            Context cxt = (Context) contexts.get(context);
            if(cxt==null) {
                return null;
            }
            return (PackageInfo[]) cxt.packages.toArray(new PackageInfo[0]);
        }
    }
    
    /**
     * Return the package info.
     * @param pckg ID of the package
     * @return The package info or null if it doesn't exist
     */
    public PackageInfo getPackage(org.ixretia.wasp.admin.Package pckg) {
        synchronized (this) {
            return (PackageInfoEx) packageIDs.get(pckg);
        }
    }
    
    /**
     * Method tries to find package from defined targetNamespace, name and context.
     * @param targetNamespace Target namespace of package
     * @param name Name of package
     * @param context Context of package
     * @return Package description which is suitable for this abstract specification of package or null.
     */ 
    public PackageInfo findPackage(String targetNamespace, String name, String context) {
        // Searches the context itself and then each ancestor, the nearest first: "a/b" checks
        // "a/b", then "a", then "". Each lookup locks separately.
        String tmpContext = context.replace(File.separatorChar, '/') +"/";
        while(tmpContext.length()>0) {
            int index = tmpContext.lastIndexOf("/");
            if(index!=-1) {
                tmpContext = tmpContext.substring(0, index);
            } else {
                tmpContext = "";
            }
            org.ixretia.wasp.admin.Package pckg = new org.ixretia.wasp.admin.Package(tmpContext, targetNamespace, name);
            synchronized (this) {
                PackageInfoEx pckgInfoEx = (PackageInfoEx) packageIDs.get(pckg);
                if(pckgInfoEx!=null) {
                    return pckgInfoEx;
                }
            }
        }            
        return null;
    }
    
    /**
     * Get package.xml as it is stored in work directory.
     * @param pckg Package, for which DD is required. Package is described by packageID,contex,targetnamespace and name.
     * @return Stream of package.xml or null if package isn't installed
     */
    public InputStream getPackageDDAsStream(org.ixretia.wasp.admin.Package pckg) throws IOException {
        // Opens the work copy of the descriptor, which may have been migrated by loadPackage; the
        // caller must close the stream.
        synchronized (this) {
            PackageInfoEx infoEx = (PackageInfoEx)packageIDs.get(pckg);
            if(infoEx==null) {
                return null;
            }
            return new FileInputStream(new File(infoEx.directory, PackageHelper.DD_FILE_PATH));
        }
    }
    
    /**
     * Get package.xml as InputStream in required namespace version
     * @param pckg Package, for which DD is required. Package is described by packageID,contex,targetnamespace and name.
     * @param ddNamespace Package namespace which is required.
     */
    public InputStream getPackageDDAsStream(org.ixretia.wasp.admin.Package pckg, String ddNamespace) throws IOException {
        // Only three recognised namespace strings are converted. Any other value returns the
        // stored file unchanged.
        InputStream in = getPackageDDAsStream(pckg);
        if(in==null) {
            return null;
        } else {
            if (ddNamespace.equals("http://ixretia.com/wasp/package/1.2")) {
                in = convert(in, "http://ixretia.com/wasp/package/1.2");               
            } else if (ddNamespace.equals("http://ixretia.com/wasp/package/1.1")) {
                in = convert(in, "http://ixretia.com/wasp/package/1.1");
            } else if (ddNamespace.equals("http://ixretia.com/wasp/package/1.0")) {
                in = convert(in, "http://ixretia.com/wasp/package/1.0");
            }
            return in;
        }
    }
    
    /**
     * Parses with a fresh builder that is not tied to any context, sets the required namespace on
     * the descriptor, and writes the result to memory. The input is closed in every case, and
     * failures become IOException.
     */
    protected InputStream convert(InputStream in, String requiredNamespace) throws IOException {
    	ByteArrayInputStream pipe = null;
    	try {
            Builder builder = Builder.createBuilder();
            builder.setResolvingMode(0);
    		DeploymentDescriptor dd = builder.read("http://wasp", in);
    		((DeploymentDescriptorImpl)dd).setRequiredNamespace(requiredNamespace);
    		Writer writer = Writer.createWriter();    		
            ByteArrayOutputStream out = new ByteArrayOutputStream();
    		writer.write(dd, out);
    		pipe = new ByteArrayInputStream(out.toByteArray());
    	} catch (Exception e) {
    		throw new IOException("Can't convert deployment descriptor to "+requiredNamespace, e);
    	} finally {
    		in.close();
    	}
    	return pipe;
    }
    
    /**
     * Returns read deployment descriptor. 
     * @param pckg Returned package
     * @return DeploymentDescriptor of package
     */
    public DeploymentDescriptor getPackageDDAsObject(org.ixretia.wasp.admin.Package pckg) throws PackageException {
        // Returns null for a null package. The read uses the context builder in whatever resolving
        // mode it was last set to.
        try {
            if(pckg==null) {
                return null;
            }            

            QName packageQname = new QName(pckg.targetNamespace, pckg.name);
            
            String context = pckg.context;
    
            Context cxt = null;
            synchronized (this) {
                cxt = (Context) contexts.get(context);
            }
            if(cxt==null) {
                throw new PackageException("Context "+context+" doesn't exist");
            }
            Builder builder = cxt.ddBuilder;
            if(builder==null) {
                throw new PackageException("Builder for context "+context+" doesn't exist");
            }
            
            return builder.read(packageQname);
        } catch (IllegalArgumentException e) {
            throw new PackageException("Can't get deployment descriptor", e);            
        } catch (DeploymentException e) {
            throw new PackageException("Can't get deployment descriptor", e);                        
        }
    }
    
    /**
     * Get package as a stream.
     * 
     * @param pckg Exported package.
     * @return Stream of package or null.
     */
    public InputStream getPackageAsStream(org.ixretia.wasp.admin.Package pckg) throws IOException {
        File jar = getPackageAsFile(pckg);
        if (jar == null) {
            return null;
        }
        
        return new FileInputStream(jar);
    }

    /**
     * Resolve Package
     *
     *  If source package is described by directory and JAR is required as resulted package inputStream, method
     *  creates the temporary JAR and export package to JAR.
     * @param pckg Exported package
     * @return File exported package from repository, this can be described as JAR or directory
     */
    public File getPackageAsFile(org.ixretia.wasp.admin.Package pckg) throws IOException {
        //Get package info
        PackageInfoEx infoEx = null;
        // A JAR source is returned as is. A directory source is packed into a temporary JAR that
        // leaves out the generated wasp.xml and debug.txt and is deleted when the JVM exits.
        synchronized (this) {
            infoEx = (PackageInfoEx)packageIDs.get(pckg);
        }
        if (infoEx == null) {
            return null;
        }
            
        //Jar or Directory
        if (infoEx.source.isFile()) {
            return infoEx.source;
        }
            
        //Writes directory to jar
        File jar = File.createTempFile(TEMPORARY_PACKAGE_FILE_NAME, ".jar");
        jar.deleteOnExit();
        JarOutputStream jarStream =  new JarOutputStream(new FileOutputStream(jar));
        try {
            PackageHelper.pack(infoEx.directory, jarStream, new String[] {"WASP-INF/wasp.xml", "debug.txt"});
        } finally {
            jarStream.close();
        }
        
        return jar;
    }
    
    /**
     * Get system context.
     */
    public String getSystemContext() {
        return systemContext;
    }
    
    /**
     * Create builder for new package. DDLoader is registered to the builder for getting package inforamtions form PackageInfo object.
     * @param context Context which will be served by the builder
     */
    private BuilderImpl createBuilder(String context, Builder parent) throws DeploymentException {
        // Chains the new builder to the parent. DDLoader gets the packageIDs map itself, so
        // packages registered later are visible to the builder.
        BuilderImpl ddBuilder = (BuilderImpl)Builder.createBuilder();
        ddBuilder.setParrentBuilder(parent);
        ddBuilder.registerLoader(new DDLoader(packageIDs, context));
        return ddBuilder;
    }
        
    /**
     * If package removing is forced dependecies on the package must be removed.
     * If package removing is not forced package dependencies must not be changed
     * @param pckg Package, for which dependencies are updated
     * @param force Force dependency updating 
     */
    private void updateDependencies(org.ixretia.wasp.admin.Package pckg, boolean force) throws DeploymentException {
        // Without force, removal is refused while any dependent path is still registered;
        // dependent paths that are no longer registered are ignored. The package's path, for
        // example "a/x.jar" for context "a" and dirName "x.jar", is then removed from each
        // dependency's dependents, and its own dependencies list is cleared.
        PackageInfoEx pckgInfoEx = (PackageInfoEx)packageIDs.get(pckg);
        if(!force) {
            // Refuse removal while other packages depend on the package
            if(pckgInfoEx != null) {
                Iterator dependants = pckgInfoEx.dependents.iterator();
                while(dependants.hasNext()) {
                    String path = (String) dependants.next();
                    PackageInfoEx tmpPckg = (PackageInfoEx) packages.get(path);
                    if(tmpPckg!=null) {
                        throw new DeploymentException("Package "+tmpPckg.pckg+" depends on unistalled package."+
                                                      "(Undeploy this package first)");
                    }
                }
            }
        }

        String pckgPath = ("".equals(pckg.context) ? "" : pckg.context.replace(File.separatorChar, '/')+"/")+pckgInfoEx.dirName;
        if(pckgInfoEx != null) {
            Iterator iterator = pckgInfoEx.dependencies.iterator();
            while(iterator.hasNext()) {
                String path = (String) iterator.next();
                PackageInfoEx tmpPckgInfoEx = (PackageInfoEx) packages.get(path);
                if(tmpPckgInfoEx!=null) {
                    tmpPckgInfoEx.dependents.remove(pckgPath);
                } else {
                    log.warn("Undeployed package "+pckg+" has unconsistent dependencies ("+ path +" doesn't exist)");
                }
            }
            pckgInfoEx.dependencies.clear();
        }          
    }
    
    /**
     * Checks context name.
     * @param context Context name
     * @exception DeploymentException Context is wrong
     */
    private void checkContext(String context) throws DeploymentException {
        // The empty string passes and means the root context. For example, "a/b" is accepted,
        // while "/a", "a/" and "a/../b" are rejected. Separators are normalized before the slash
        // check.
        if(context == null) {
            throw new DeploymentException("Please, specify a context where to deploy. Context can't be null.");
        }
        String[] notSupportChar = new String[] {"..", ":", "*", "?", "\"", "<" ,">" ,"|" ,"~"}; 
        for (int i=0; i<notSupportChar.length; i++) {
            if(context.indexOf(notSupportChar[i])!=-1) {
                throw new DeploymentException("Context can't contain any of the following characters .. : * ? \" < > | ~");
            }
        }
        context = context.replace(File.separatorChar, '/');
        if(context.startsWith("/") || context.endsWith("/")){
            throw new DeploymentException("Context can't start or end with /");                
        }
    }

    /**
     * Create or get existing context and all parent contexts which doesn't exist.
     * @param context Context name
     * @return Context which has specified context path 
     * @exception DeploymentException Context has wrong syntax 
     */
    private Context createContextWithParentContext(String context) throws DeploymentException, IOException {
        // An existing context only has its directories recreated if missing. A new one is refused
        // if its path equals a registered package path. Otherwise its parent ("a/b/c" gives "a/b",
        // "a" gives "") is ensured recursively, with the root created when missing. The context
        // directories are then made and a builder chained to the parent's is attached, except that
        // the system context gets the root builder.
        Context cxt = (Context) contexts.get(context);
        if (cxt == null) {
            if(packages.containsKey(context)) {
                org.ixretia.wasp.admin.Package pckg = ((PackageInfoEx)packages.get(context)).pckg;
                throw new DeploymentException("Context path can't begin with some existing package path "+pckg.context+"/"+pckg.name);
            }
            String tmpContext = context;
            int index = context.lastIndexOf("/");
            if(index!=-1) {
                tmpContext = tmpContext.substring(0, index);                
            } else {
                tmpContext = "";
                if (!contexts.containsKey(tmpContext)) {
                    try {
                        contexts.put(tmpContext, new Context(new ArrayList(), appDir, workDir, createBuilder(tmpContext, null)));
                    } catch (DeploymentException e) {
                        throw new DeploymentException("Can't create builder for appliaction directory " + appDir, e);
                    }            
                }
            }
            Context subCxt = createContextWithParentContext(tmpContext);
            File cxtAppDir = PackageHelper.createFileWithDirectories(context.replace('/', File.separatorChar)+File.separator, appDir);
            File cxtWorkDir = PackageHelper.createFileWithDirectories(context.replace('/', File.separatorChar)+File.separator, workDir);
            Builder builder = null;
            if (context.equals(systemContext)) {
                // If there is an package which exists in system context, builder for the context will be the same as it for "" context
                builder = ((Context)contexts.get("")).ddBuilder;
            } else {
                builder = createBuilder(context, subCxt.ddBuilder);
            }
            cxt = new Context(new ArrayList(), cxtAppDir, cxtWorkDir, builder);
            contexts.put(context, cxt);
            return cxt;
        } else {
            if(!cxt.appDirectory.exists()) {
                cxt.appDirectory.mkdirs();
            }
            if(!cxt.workDirectory.exists()) {
                cxt.workDirectory.mkdirs();
            }
            return cxt;
        }
    }
    
    /**
     * Initialize class loader for package, done by gathering necessary resources and parent class loader
     * from package.
     * @param pckg Package for loading.
     */
    private ClassLoader initializeClassLoader(PackageInfoEx pckg) throws DeploymentException {
        // The classpath is every .jar or .zip in the lib directory plus the classes directory. The
        // parents are the class loaders of library dependencies, found by their work directory URL
        // with the trailing slash removed. If no dependency is a library, the default service
        // parent class space is used.
        ArrayList arrayList = new ArrayList();
        File lib = new File(pckg.directory, PackageHelper.WASP_LIB_FILE_PATH);
        if (lib.exists()) {
            File[] files = lib.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.exists()) {
                        if (file.getAbsolutePath().endsWith(".jar") || file.getAbsolutePath().endsWith(".zip")) {
                            try {
                                arrayList.add(PackageHelper.toURL(file));
                            } catch (MalformedURLException e) {
                                throw new DeploymentException("Can't get URL from file "+file.getAbsolutePath(), e);
                            }
                        }
                    }
                }
            }
        }
        File classes = new File(pckg.directory, PackageHelper.WASP_CLASSES_FILE_PATH);
        if (classes.exists()) {
            try {
                arrayList.add(PackageHelper.toURL(classes));
            } catch (MalformedURLException e) {
                throw new DeploymentException("Can't get URL from directory "+classes.getAbsolutePath(), e);
            }                
        }
        
        ArrayList parentClassLoaders = new ArrayList();
        // Get parent wasp package classSpace
        Iterator iterator = pckg.dependencies.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            PackageInfoEx depenedency  = (PackageInfoEx)packages.get(key);
            if (depenedency.isLibrary) {
                try {
                    String referenceLocation = PackageHelper.toURL(depenedency.directory).toExternalForm();
                    if (referenceLocation.endsWith("/")) {
                        referenceLocation = referenceLocation.substring(0, referenceLocation.length()-1);
                    }
                    parentClassLoaders.add(ClassSpaceHelper.getClassSpace(null, referenceLocation).getClassLoader());
                } catch (MalformedURLException e) {
                    throw new DeploymentException("Can't get parent classSpace for package " + pckg, e);
                }                
            }
        }
        if(parentClassLoaders.size() == 0) {
            parentClassLoaders.add(ClassSpaceHelper.getServiceDefaultParentClassSpace().getClassLoader());
        }        
        return new WaspClassLoader((URL[])arrayList.toArray(new URL[0]), (ClassLoader[]) parentClassLoaders.toArray(new ClassLoader[0]));
    }    
    
    /**
     * Create default client deployment descriptor. Wasp can generate this deployment descriptor if client 
     * package is contain in class path.
     */
    private void createDefaultClientDD() {
        // Builds the descriptor in the root builder and gives it a location under appDir, in the
        // same directory seralizeDefaulDD writes to. On failure it is logged and defaultClientDD
        // stays null, so registration adds no dependencies and resolveDefaultClientDD returns
        // early.
        try {
            String context = "";
            Context cxt = (Context)contexts.get(context);
            if(cxt == null) {
                throw new DeploymentException("Internal error: context "+context+" doesn't exist");
            }
            Builder builder = cxt.ddBuilder;
            if(builder==null) {
                throw new DeploymentException("Internal error: builder for context "+context+" doesn't exist");
            }
            defaultClientDD = builder.create(DEFAULT_CLIENT_PACKAGE_NAME, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_VERSION);
            defaultClientDD.addProcessing(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            defaultClientDD.setClientPackage(true);
            defaultClientDD.setLocation(PackageHelper.toURL(appDir).toExternalForm()+DEFAULT_CLIENT_PACKAGE_NAME+DEFAULT_CLIENT_PACKAGE_VERSION+"/"+"WASP-INF/package.xml");
        } catch (Exception e) {
            log.error("Cannot create default client deployment descriptor", e);
        }               
    }
   
    /**
     * Resolves the collected dependencies in mode 1 and optionally writes the descriptor to disk.
     * It then converts it in memory and gives the configurator the wasp.xml path in the default
     * directory as the source. Repositories are notified without a policy, and any failure is only
     * logged.
     */
    private void resolveDefaultClientDD() {
        String context = "";
        try {
            if (defaultClientDD == null) {
                return;
            }
            Context cxt = (Context)contexts.get(context);
            if(cxt == null) {
                throw new DeploymentException("Internal error: context "+context+" doesn't exist");
            }
            Builder builder = cxt.ddBuilder;
            if(builder==null) {
                throw new DeploymentException("Internal error: builder for context "+context+" doesn't exist");
            }
            builder.setResolvingMode(1);
            ((BuilderImpl)builder).resolveDependencies(defaultClientDD);
            if (serializeDefaultClientDD) {
                seralizeDefaulDD();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                ClassLoader classLoader = getClass().getClassLoader();
                DescriptorConverter.ddToConfig(defaultClientDD, output, systemContext, systemContext, classLoader, false);
            } catch (Exception e) {
                log.error("Can't convert DD to config "+defaultClientDD.getLocation());
                if (output != null) {output.close();}
                throw e;			
            } finally {
                if (output != null) {output.close();}
            }
            File pckgDir = new File(appDir, DEFAULT_CLIENT_PACKAGE_NAME+DEFAULT_CLIENT_PACKAGE_VERSION+"/"+"WASP-INF/wasp.xml");
            configurator.update(new ByteArrayInputStream(output.toByteArray()), PackageHelper.toURL(pckgDir).toExternalForm());

            String pckgID = DescriptorConverter.encodeName(systemContext, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_NAME);
            Configurable configurable = configurator.getConfigurable("config", pckgID);
            if (configurable != null) {
                notifyRepositories(configurable, null, null, true);
            }            
        } catch (Exception e) {
            log.error("Can't load DD ["+context+"]["+defaultClientDD.getTargetNamespace()+"]["+defaultClientDD.getName()+"]", e);
        }        
    }
    
    /**
     * Serializes default deployment descriptor
     */
    private void seralizeDefaulDD() {
        // Writes both the descriptor and its generated config into the default package directory.
        // Errors are logged, never thrown.
        try {
            File pckgDir = new File(appDir, DEFAULT_CLIENT_PACKAGE_NAME+DEFAULT_CLIENT_PACKAGE_VERSION);
            if (!pckgDir.exists()) {
                pckgDir.mkdirs();
            }
            if (!pckgDir.isDirectory()) {
                throw new FileNotFoundException(pckgDir+" isn't directory or can't be created");
            }
    
            File ddFile = PackageHelper.createFileWithDirectories(PackageHelper.DD_FILE_PATH, pckgDir);
            File configFile = PackageHelper.createFileWithDirectories(PackageHelper.WASP_CONFIG_FILE_PATH, pckgDir);
                    
            // Serialize dd.xml
            FileOutputStream outputStream = new FileOutputStream(ddFile);
            Writer writer = Writer.createWriter();
            writer.write(defaultClientDD, outputStream);
            outputStream.close();

            // Change creation time    
            pckgDir.setLastModified(ddFile.lastModified());
                    
            // Serialize config   
            ClassLoader classLoader = getClass().getClassLoader();
            FileOutputStream output = new FileOutputStream(configFile);
            DescriptorConverter.ddToConfig(defaultClientDD, output, systemContext, systemContext, classLoader, false);   
            output.close();
        } catch (Exception e) {
            log.error("Error during serializing default client package", e);
        }       
    } 
    
    /**
     * Get the default serialization for all clients.
     * @return Serialization ID or null if doesn't exist.
     */
    public String getDefaultSerializationID() {
        // Returns an ID only when the default processing lists serializations. The ID is built
        // from the processing name rather than the package name, and a PublishException is
        // rethrown unchecked.
        if(defaultClientDD != null) {
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
				if (processing != null && DescriptorHelper.getProcessedSerializations(processing).hasNext()) {
					return DescriptorConverter.encodeName(systemContext, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
				}
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }

    /**
     * Get the default transport interceptors for all clients.
     * @return Interceptors ID or null if doesn't exist.
     */
    public String getDefaultTransportInterceptorsID() {
        // Same rule as getDefaultSerializationID, applied to transport interceptors.
        if(defaultClientDD != null) {
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
				if (processing != null && DescriptorHelper.getProcessedInterceptors(processing).hasNext()) {
					return DescriptorConverter.encodeName(systemContext, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
				}
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }
    
    /**
     * Get the default headers for all clients.
     * @return Header ID or null if doesn't exist.
     */
    public String getDefaultHeadersID() {
        // Headers and handlers are registered together in notifyRepositories, so one ID serves
        // both.
        return getDefaultHandlersID();
    }
    
    /**
     * Get the default handlers for all clients.
     * @return Handlers ID or null if doesn't exist.
     */
    public String getDefaultHandlersID() {
        // Returns null only when the processing lists neither handlers nor header processors;
        // otherwise it returns the processing ID.
        if(defaultClientDD != null) {
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
				if ((processing == null || !DescriptorHelper.getProcessedHandlers(processing).hasNext()) && DescriptorHelper.getProcessedHeaderProcessors(processing).hasNext() == false) {
					return null;
				}
				return DescriptorConverter.encodeName(systemContext, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
    }    
    
    /**
     * Get the default fault serialization for all clients.
     * @return Serialization ID or null if doesn't exist.
     */
    public String getDefaultFaultSerializationID() {
        // Same rule as getDefaultSerializationID, applied to fault serializations.
        if(defaultClientDD != null) {
            Processing processing = (Processing) defaultClientDD.getProcessings().get(DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
            try {
				if (processing != null && DescriptorHelper.getProcessedFaultSerializations(processing).hasNext()) {
					return DescriptorConverter.encodeName(systemContext, DEFAULT_CLIENT_PACKAGE_TARGETNAMESPACE, DEFAULT_CLIENT_PACKAGE_PROCESSING_NAME);
				}
            } catch (PublishException e) {
                throw new RuntimeWrappedException(e);
            }
        }
        return null;
     }

	/**
	 * @see PackageRepository#getContextBuilder(String)
	 */
	public Builder getContextBuilder(String contextName) {
		// Returns null for an unknown context, and does not lock, unlike most other readers.
		Context context = (Context) contexts.get(contextName);
		return context == null ? null : context.ddBuilder;
	}
   
    public File getApplicationDirectory() {
        return appDir;
    }
 
    /**
     * Get map of packages (package path - PackageInfoEx).
     */
    public Map getPackagesMap() {
        // Returns the live field, so callers see, and can change, the repository's own path map.
        return packages;
    }
    
    /**
     * Returns null when the package has no policy file; otherwise the caller must close the
     * stream.
     */
    private InputStream getPolicyAsInputStream(File pckgDir) {
        try {
            File policyFile = new File(pckgDir, PackageHelper.POLICY_FILE_PATH);
            if (policyFile.exists()) {
                return new FileInputStream(policyFile);
            }
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    
    //////
    //// Convenient generated classes binders 
    /////

    private static Class packageRepositoryConfigClass;
    private static Class preferencesConfigClass;
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError. Used to fill the two
     * static class caches.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage());
        }
    }
}
