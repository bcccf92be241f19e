package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.text.java.IIncrementalListChangeListener;
import org.eclipse.jdt.internal.ui.text.java.ProposalSorterRegistry;
import org.eclipse.jdt.internal.ui.text.java.ResearchValidation2;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jdt.ui.text.java.AbstractProposalFilter;
import org.eclipse.jdt.ui.text.java.CompletionProposalCollector;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.CompletionProposalPopup;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension6;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.wiring.FrameworkWiring;

import edu.fenrarex.serl.bcc.BCCPlugin;
import edu.fenrarex.serl.bcc.filter.MyDuplicateProposalFilter;
import edu.fenrarex.serl.bcc.filter.MyProposalFilter;
import edu.fenrarex.serl.bcc.group.GroupColoringProposalFilter;
import edu.fenrarex.serl.bcc.method_counter.CUAnalyzer;
import edu.fenrarex.serl.bcc.method_counter.MethodCountVisitor;
import edu.fenrarex.serl.bcc.method_counter.ParseClassFiles;

/**
 * Stand-in for the patched Eclipse IDE that the plug-in was written for: starts the real Eclipse
 * 2024-03 platform in this JVM from the Maven jars, with an empty workbench, like
 * {@code eclipse -data DIR}, and then does the user's gestures read from standard input.
 */
public class EclipseHost {

	private static final String[] CORE = { "org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.core.jobs",
			"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype",
			"org.eclipse.equinox.app", "org.eclipse.core.runtime", "org.eclipse.core.filesystem", "org.eclipse.core.expressions",
			"org.eclipse.core.resources", "org.eclipse.text", "org.eclipse.jdt.core", "org.eclipse.core.variables",
			"org.eclipse.debug.core", "org.eclipse.jdt.launching", "org.eclipse.core.filebuffers", "org.eclipse.team.core",
			"org.eclipse.ltk.core.refactoring", "org.eclipse.jdt.core.manipulation", "org.eclipse.search.core",
			"org.eclipse.e4.core.contexts", "org.eclipse.e4.core.services", "org.eclipse.e4.core.commands",
			"org.eclipse.e4.ui.services", "org.eclipse.e4.ui.workbench", "org.eclipse.help", "org.eclipse.ui.workbench",
			"org.eclipse.ui", "org.eclipse.ui.workbench.texteditor", "org.eclipse.ui.editors", "org.eclipse.ui.ide",
			"org.eclipse.jdt.ui" };

	private static Bundle plugin;
	private static Display display;
	private static Thread ui;
	private static IWorkbenchWindow window;
	private static JavaContentAssistInvocationContext lastContext;
	private static final Map<String, IWorkbenchWindowActionDelegate> actions = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				gesture(line);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		stop();
		System.exit(0);
	}

	/** Starts Eclipse on the workspace folder, opens its projects and starts the plug-in. */
	public static synchronized void start(File workspace) throws Exception {
		if (plugin != null)
			return;
		CountDownLatch up = new CountDownLatch(1);
		Exception[] failure = new Exception[1];
		ui = new Thread(() -> {
			try {
				startPlatform(workspace);
			} catch (Exception e) {
				failure[0] = e;
				up.countDown();
				return;
			}
			display = PlatformUI.createDisplay();
			// Returning no perspective leaves an empty window, whereas the Eclipse IDE opens its
			// default perspective.
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return null;
				}

				public void postStartup() {
					window = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow();
					up.countDown();
				}
			});
			up.countDown();
		}, "workbench");
		ui.start();
		if (!up.await(5, TimeUnit.MINUTES) || !PlatformUI.isWorkbenchRunning())
			throw new IllegalStateException("the workbench did not start", failure[0]);

		IWorkspace ws = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = ws.getDescription();
		// Auto-building is switched off here, whereas a default Eclipse workspace builds on every
		// change, so builds run only on the build gesture.
		description.setAutoBuilding(false);
		ws.setDescription(description);
		for (File dir : workspace.listFiles()) {
			if (!new File(dir, ".project").isFile())
				continue;
			IProject project = ws.getRoot().getProject(dir.getName());
			if (!project.exists()) {
				IProjectDescription pd = ws.loadProjectDescription(new Path(new File(dir, ".project").getAbsolutePath()));
				pd.setName(dir.getName());
				pd.setLocation(null);
				project.create(pd, null);
			}
			project.open(null);
		}
		startPlugin();
		// This forces the content-assist sorter to the plug-in's first contributed sorter; Eclipse
		// leaves that choice to the user's preference.
		PreferenceConstants.getPreferenceStore().setValue(PreferenceConstants.CODEASSIST_SORTER,
				contribution("org.eclipse.jdt.ui.javaCompletionProposalSorters")[0].getAttribute("id"));
	}

	/** Embedded Equinox with every bundle of the class path, started in the workbench thread. */
	private static void startPlatform(File workspace) throws Exception {
		File area = new File(location(EclipseHost.class).getParentFile(), "host");
		Map<String, String> props = new HashMap<>();
		for (String a : new String[] { "install", "configuration", "user" })
			props.put("osgi." + a + ".area", new File(area, a).getAbsolutePath());
		props.put("osgi.instance.area", workspace.getAbsolutePath());
		props.put("osgi.noShutdown", "true");
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.clean", "true");
		props.put("osgi.bundles", "");
		props.put("org.osgi.framework.bootdelegation", "*");
		props.put("osgi.parentClassloader", "app");
		props.put("org.osgi.framework.system.packages.extra", "org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0,"
				+ "javax.servlet,javax.servlet.http,javax.servlet.jsp,org.apache.commons.beanutils,org.jdom,org.jdom.input");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);

		File batik = new File(area, "batik/META-INF/MANIFEST.MF");
		batik.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(batik)) {
			out.write(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\n"
					+ "Bundle-Version: 1.17.0\n").getBytes());
		}
		List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
		entries.add(new File(area, "batik").getPath());
		Map<String, Bundle> byName = new HashMap<>();
		for (String entry : entries) {
			File file = new File(entry).getAbsoluteFile();
			Manifest manifest = manifest(file);
			String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			if (name == null)
				continue;
			name = name.split(";")[0].trim();
			Bundle bundle = name.equals("org.eclipse.osgi") ? context.getBundle(0) : context.installBundle("reference:" + file.toURI());
			Bundles.byPath.put(file.getPath(), bundle);
			byName.put(name, bundle);
		}
		context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);
		plugin = byName.get(BCCPlugin.PLUGIN_ID);
		for (String name : CORE)
			startBundle(byName.get(name));
		for (Bundle bundle : context.getBundles())
			if ((bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING)) != 0 && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null
					&& !bundle.getSymbolicName().equals("org.eclipse.debug.ui") && bundle != plugin)
				startBundle(bundle);

		Map<String, Object> appArgs = new HashMap<>();
		appArgs.put(IApplicationContext.APPLICATION_ARGS, new String[0]);
		context.registerService(IApplicationContext.class, (IApplicationContext) Proxy.newProxyInstance(EclipseHost.class.getClassLoader(),
				new Class<?>[] { IApplicationContext.class }, (proxy, method, args) -> method.getName().equals("getArguments") ? appArgs : null), null);
	}

	/** Starts the plug-in as the workbench does at start-up. */
	public static void startPlugin() throws Exception {
		plugin.start();
		for (IConfigurationElement element : contribution("org.eclipse.ui.startup"))
			((IStartup) element.createExecutableExtension("class")).earlyStartup();
		drain();
	}

	public static void stopPlugin() throws Exception {
		plugin.stop();
	}

	/** Shuts Eclipse down, as closing the workbench does. */
	public static void stop() throws Exception {
		display.syncExec(() -> PlatformUI.getWorkbench().close());
		ui.join();
		EclipseStarter.shutdown();
	}

	/** Does one gesture, as the IDE would. */
	public static void gesture(String line) throws Exception {
		String[] a = line.trim().split("\\s+");
		switch (a[0]) {
		case "refresh":
			ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
			drain();
			break;
		case "complete":
			List<ICompletionProposal> proposals = complete(a[1], Integer.parseInt(a[2]));
			for (int i = 0; i < proposals.size(); i++)
				System.out.println((i + 1) + ". " + describe(proposals.get(i)));
			break;
		case "insert":
			ICompletionProposal chosen = complete(a[1], Integer.parseInt(a[2])).get(Integer.parseInt(a[3]) - 1);
			IDocument document = lastContext.getDocument();
			CompletionProposalPopup.insertProposal(chosen, document);
			IRegion lineRegion = document.getLineInformationOfOffset(Integer.parseInt(a[2]));
			System.out.println("inserted " + chosen.getDisplayString() + ": " + document.get(lineRegion.getOffset(), lineRegion.getLength()).trim());
			break;
		case "toggle":
			// The delegate runs with a fresh empty Action and never receives selectionChanged,
			// unlike the workbench, which passes its own action proxy for the contribution.
			action("DynamicRankingToggle").run(new Action() {});
			break;
		case "validate":
			action("AGValidationAction").run(new Action() {});
			drain();
			break;
		case "build":
			build();
			break;
		case "count":
			count(a[1]);
			break;
		case "":
			break;
		default:
			System.out.println("unknown gesture: " + line);
		}
	}

	/** Ctrl+Space at the offset: JDT's proposals, the chosen sorter, then the filter stage. */
	public static List<ICompletionProposal> complete(String path, int offset) throws Exception {
		List<ICompletionProposal> proposals = proposals(path, offset);
		present(proposals);
		return proposals;
	}

	/** The Java proposals that JDT UI computes at the offset, with an editor-like context. */
	public static List<ICompletionProposal> proposals(String path, int offset) throws Exception {
		ICompilationUnit cu = JavaCore.createCompilationUnitFrom(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path)));
		IDocument document = new Document(cu.getSource());
		// This context has no viewer or editor; its document is a detached copy of the unit's
		// source, so an insertion changes only that copy and never the file, unlike an editor
		// buffer in the IDE.
		lastContext = new JavaContentAssistInvocationContext(cu) {
			public IDocument getDocument() {
				return document;
			}
		};
		CompletionProposalCollector collector = new CompletionProposalCollector(cu);
		collector.setInvocationContext(lastContext);
		cu.codeComplete(offset, collector);
		return new ArrayList<>(Arrays.asList(collector.getJavaCompletionProposals()));
	}

	/** The popup's list: the chosen sorter, then the patched JDT's filter stage and list listener. */
	public static void present(List<ICompletionProposal> proposals) {
		ProposalSorterRegistry.getDefault().getCurrentSorter().sortProposals(lastContext, proposals);
		for (AbstractProposalFilter filter : new AbstractProposalFilter[] { new MyProposalFilter(), new MyDuplicateProposalFilter(),
				new GroupColoringProposalFilter() })
			filter.filter(proposals, lastContext);
		IIncrementalListChangeListener listener = ResearchValidation2.getInstance().getListener();
		if (listener != null)
			listener.listChanged(proposals, lastContext);
	}

	public static String describe(ICompletionProposal proposal) {
		StyleRange[] styles = ((ICompletionProposalExtension6) proposal).getStyledDisplayString().getStyleRanges();
		Color color = styles.length > 0 ? styles[0].foreground : null;
		String colour = GroupColoringProposalFilter.BLUE.equals(color) ? "\tblue" : GroupColoringProposalFilter.PURPLE.equals(color) ? "\tpurple" : "";
		return proposal.getDisplayString() + "\t" + ((IJavaCompletionProposal) proposal).getRelevance() + colour;
	}

	/** Project > Build All, then the plug-in's markers. */
	private static void build() throws Exception {
		IWorkspace ws = ResourcesPlugin.getWorkspace();
		ws.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		String type = ((IExtension) contribution("org.eclipse.core.resources.markers")[0].getParent()).getUniqueIdentifier();
		for (IMarker marker : ws.getRoot().findMarkers(type, true, IResource.DEPTH_INFINITE))
			System.out.println(marker.getResource().getFullPath() + ":" + marker.getAttribute(IMarker.LINE_NUMBER, 0) + ": "
					+ marker.getAttribute(IMarker.MESSAGE, ""));
	}

	/** The usage-counting API over every compilation unit of a project. */
	private static void count(String projectName) throws Exception {
		IJavaProject project = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName));
		CUAnalyzer analyzer = new CUAnalyzer();
		ParseClassFiles parser = new ParseClassFiles(project);
		for (IPackageFragment fragment : project.getPackageFragments())
			if (fragment.getKind() == IPackageFragmentRoot.K_SOURCE)
				for (ICompilationUnit unit : fragment.getCompilationUnits())
					analyzer.analyze(parser.parse(unit));
		analyzer.accept(new MethodCountVisitor() {
			private String className, invType;

			public boolean visitClassName(String className) {
				this.className = className;
				return true;
			}

			public boolean visitInvocationType(String invType) {
				this.invType = invType;
				return true;
			}

			public boolean visitMethodCount(String methodName, int methodCount) {
				System.out.println("class " + className + "\t" + invType + "\t" + methodName + "\t" + methodCount);
				return true;
			}
		});
		Map<?, ?> aggregated = analyzer.getExtUseAggByInvTgt();
		for (Map.Entry<?, ?> type : aggregated.entrySet())
			for (Map.Entry<?, ?> method : ((Map<?, ?>) type.getValue()).entrySet())
				System.out.println("all " + type.getKey() + "\t" + method.getKey() + "\t" + method.getValue());
		System.out.println("distinct methods: " + CUAnalyzer.getDistinctMethodCalls());
		CUAnalyzer.adjustUseCounts();
	}

	/** The delegate of an action of the plug-in's action set, made and initialised once. */
	private static IWorkbenchWindowActionDelegate action(String className) throws Exception {
		if (!actions.containsKey(className))
			for (IConfigurationElement set : contribution("org.eclipse.ui.actionSets"))
				for (IConfigurationElement element : set.getChildren("action"))
					if (element.getAttribute("class").endsWith("." + className)) {
						IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate) element.createExecutableExtension("class");
						delegate.init(window);
						actions.put(className, delegate);
					}
		return actions.get(className);
	}

	/** Waits until the plug-in's utility thread has run everything queued so far. */
	public static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		BCCPlugin.getDefault().getMyUtilityThread().enqueueRunnable(done::countDown);
		done.await();
	}

	private static IConfigurationElement[] contribution(String point) {
		return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor(point))
				.filter(e -> e.getContributor().getName().equals(BCCPlugin.PLUGIN_ID)).toArray(IConfigurationElement[]::new);
	}

	private static void startBundle(Bundle bundle) {
		try {
			bundle.start();
		} catch (Exception e) {
			System.out.println("could not start " + bundle.getSymbolicName() + ": " + e);
		}
	}

	private static Manifest manifest(File entry) throws Exception {
		if (entry.isDirectory()) {
			File file = new File(entry, "META-INF/MANIFEST.MF");
			if (!file.isFile())
				return null;
			try (InputStream in = new FileInputStream(file)) {
				return new Manifest(in);
			}
		}
		if (!entry.isFile())
			return null;
		try (JarFile jar = new JarFile(entry)) {
			return jar.getManifest();
		}
	}

	private static File location(Class<?> type) throws URISyntaxException {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		return source == null ? null : new File(source.getLocation().toURI()).getAbsoluteFile();
	}

	/** Maps a class to the bundle installed from the jar or folder it was loaded from. */
	public static class Bundles implements FrameworkUtilHelper {
		static final Map<String, Bundle> byPath = new ConcurrentHashMap<>();

		public Optional<Bundle> getBundle(Class<?> type) {
			try {
				File file = location(type);
				return Optional.ofNullable(file == null ? null : byPath.get(file.getPath()));
			} catch (URISyntaxException e) {
				return Optional.empty();
			}
		}
	}
}
