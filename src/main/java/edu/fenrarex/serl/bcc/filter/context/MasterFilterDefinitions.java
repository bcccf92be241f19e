package edu.fenrarex.serl.bcc.filter.context;

import edu.fenrarex.serl.bcc.util.MyUtilityThread;
import edu.fenrarex.serl.bcc.util.Util;
import edu.fenrarex.serl.bcc.util.type.CachedTypeLookup;
import edu.fenrarex.serl.bcc.util.type.FastRelativeResolver;
import edu.fenrarex.serl.bcc.util.type.IRelativeResolver;
import edu.fenrarex.serl.bcc.util.type.ReferenceBindingRelativeResolver;
import edu.fenrarex.serl.bcc.util.type.TypeHierarchyCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;

/**
 * Class assuming all filter definitions in one master file.
 * Each line is semicolon separated, arrays are enclosed in [ ], and
 * everything after a # is ignored. The fields are:
 *
 * 1) Fully qualified class name
 * 2) Method name
 * 3) Context of exception: any, internal
 * 4) boolean value for allowed -- true allows exceptions, false not allows exceptions
 * 5) [array of exceptions]: use * to include subclasses
 *
 */
public class MasterFilterDefinitions extends ContextSensitiveFilterDefinitions {

	private static final boolean DEBUG = false;
	
	/**
	 * Class, method, type of exception in that method
	 */
	private AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>> allowedExternalDefinitions;

	/**
	 * Class, method, type of exception in that method
	 */
	private AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>> deniedExternalDefinitions;

	/**
	 * Class, method, type of exception in that method
	 */
	private AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>> allowedInternalDefinitions;

	/**
	 * Class, method, type of exception in that method
	 */
	private AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>> deniedInternalDefinitions;
	
	/**
	 * Holds the number of lines read by the last load, counting blank and comment lines; stays -1
	 * until a load has run.
	 */
	private int errorLineNo = -1;
	

	public MasterFilterDefinitions(File file, MyUtilityThread utilThread)
			throws CoreException, IOException {
		super(file, utilThread);
		
		// Each map records its own allowed flag and context, so isHiddenImpl can read the verdict
		// off whichever map matched.
		allowedExternalDefinitions = 
			new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(true, false);

		deniedExternalDefinitions = 
			new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(false, false);

		allowedInternalDefinitions = 
			new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(true, true);

		deniedInternalDefinitions = 
			new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(false, true);
		
		// Loading runs only after the four maps exist, because syncWithDisk fills them.
		super.setSync();
	}

	protected synchronized void syncWithDisk() throws CoreException, IOException {

		InputStream is = null;
		BufferedReader br = null;
		String line;
		long time = System.currentTimeMillis();
		int lineNo = 0;
		
		try {
			is = new FileInputStream(super.getFile());

			br = new BufferedReader(new InputStreamReader(is));
			
			// The maps are recreated if null and always cleared, so a reload replaces the earlier
			// definitions rather than merging with them.
			if(allowedExternalDefinitions == null) {
				allowedExternalDefinitions = 
					new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(true, false);
			}
			allowedExternalDefinitions.clear();

			if(deniedExternalDefinitions == null) {
				deniedExternalDefinitions = 
					new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(false, false);
			}
			deniedExternalDefinitions.clear();

			if(allowedInternalDefinitions == null) {
				allowedInternalDefinitions = 
					new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(true, true);
			}
			allowedInternalDefinitions.clear();

			if(deniedInternalDefinitions == null) {
				deniedInternalDefinitions = 
					new AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>>(false, true);
			}
			deniedInternalDefinitions.clear();

			while ((line = br.readLine()) != null) {

				line = line.trim();
				lineNo++;

				if (line.length() > 0) {
					// A '#' anywhere cuts the rest of the line, including one inside a field.
					if(line.indexOf("#") != -1) {
						// strip out the comment
						line = line.substring(0, line.indexOf("#"));
					}
					String parts[] = line.split(";");

					// Lines that do not split into exactly five fields are skipped silently;
					// "a;b;any;true" has four and adds nothing.
					if(parts.length == 5) {
						String fqcn = parts[0].replace('"', ' ').trim();
						String fqm = parts[1].replace('"', ' ').trim();
						String context = parts[2].replace('"', ' ').trim();

						// Anything other than the exact text "true" counts as denied, so "True" or
						// "yes" puts the line into a denied map.
						boolean available = parts[3].replace('"', ' ').trim().equals("true");
						String setString = parts[4].replace('"', ' ').trim();

						HashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>> store = null;

						// A context other than "any" or "internal" aborts the whole load; the
						// finally block still records how many lines were read.
						if(context.equals("any")) {
							store = available ? 
									this.allowedExternalDefinitions :
										this.deniedExternalDefinitions;
						} else if(context.equals("internal")) {
							store = available ? 
									this.allowedInternalDefinitions :
										this.deniedInternalDefinitions;
						} else {
							throw new IllegalStateException(
									"Unknown context found when parsing master filter definitions: " + 
									context);
						}

						// add the class, method, and exception if necessary (check before adding)
						if(store.get(fqcn) == null) {
							store.put(fqcn, new HashMap<String, HashSet<ExceptionClassDesc>>());
						}
						if(store.get(fqcn).get(fqm) == null) {
							store.get(fqcn).put(fqm, new HashSet<ExceptionClassDesc>());
						}

						// The first and last characters are dropped as the brackets without
						// checking them; a field like "[A" loses its last letter, and an empty
						// field makes substring throw.
						setString = setString.substring(1, setString.length() - 1);

						if(setString.trim().length() > 0) {
							// now we have all the exceptions as strings!
							String[] chopped = setString.split(",");

							for(int i = 0; i < chopped.length; i++) {
								// Everything from the '*' onward is cut, so "java.io.IOException*"
								// becomes "java.io.IOException" with subclasses included.
								boolean includeSubclasses = chopped[i].indexOf("*") != -1;
								if (includeSubclasses) {
									chopped[i] = chopped[i].substring(0, chopped[i].indexOf("*"));
								}
								chopped[i] = chopped[i].replace('"', ' ').trim();
								ExceptionClassDesc ecd = new ExceptionClassDesc(chopped[i], 
										includeSubclasses);
								store.get(fqcn).get(fqm).add(ecd);
							}
						}
					}
				}
			}

			// The counts below go to standard output and do not affect the loaded definitions.
			AllowedHashMap[] ahm = new AllowedHashMap[] {
					allowedExternalDefinitions,
					this.deniedExternalDefinitions,
					allowedInternalDefinitions,
					deniedInternalDefinitions
			};

			int distinctClasses = 0;
			int distinctMethods = 0;

			for(int i = 0; i < ahm.length; i++) {
				distinctClasses += ahm[i].keySet().size();
				Iterator classIt = ahm[i].keySet().iterator();
				while(classIt.hasNext()) {
					distinctMethods += ((HashMap)ahm[i].get(classIt.next())).keySet().size();
				}
			}

			System.out.println("Filtering...distinct classes: " + distinctClasses);
			System.out.println("Filtering...distinct methods: " + distinctMethods);

		} finally {
			// Runs on failure as well, so on an exception errorLineNo is the line that was being
			// parsed.
			this.errorLineNo = lineNo;
			
			if (br != null) {
				br.close();
			}
			if (is != null) {
				is.close();
			}
			
			System.out.println("Loading filter definitions took " + 
					(System.currentTimeMillis() - time) + " ms");
		}

	}

	public final boolean isHidden(IType type,
			IMethod method,
			int context) throws CoreException, ClassNotFoundException {
		return isHiddenImpl(type, method, context); 
	}

	public final boolean isHidden(ReferenceBinding type,
			IMethod method,
			int context) throws CoreException, ClassNotFoundException {
		return isHiddenImpl(type, method, context);
	}
	
	/**
	 * Returns true when the exception type should be hidden for this method. Maps are checked in a
	 * fixed order and the first method entry found settles the answer.
	 */
	protected boolean isHiddenImpl(Object type,
			IMethod method,
			int context) throws CoreException, ClassNotFoundException {

		IType mType = method.getDeclaringType();
		String fqcn = mType.getFullyQualifiedName('.');
		
		// get the hierarchy for all supertypes
		IType[] superTypes;
		// java.lang.Object has no supertypes, so its hierarchy is not looked up.
		if(!fqcn.equals("java.lang.Object")) {
			ITypeHierarchy th = 
				TypeHierarchyCache.getDefault().getSupertypeHierarchy(mType);
			superTypes = th.getAllSupertypes(mType);
		} else {
			superTypes = new IType[0];
		}
		
		int count = 0;

		// keeps the order in which the maps are checked
		Set setOfMaps = new LinkedHashSet();
		
		setOfMaps.add(allowedExternalDefinitions);
		setOfMaps.add(deniedExternalDefinitions);
		setOfMaps.add(allowedInternalDefinitions);
		setOfMaps.add(deniedInternalDefinitions);
		
		IRelativeResolver rr;
		
		if(type instanceof IType) {
			rr = FastRelativeResolver.getInstance();
		} else if(type instanceof ReferenceBinding) {
			rr = ReferenceBindingRelativeResolver.getInstance();
		} else {
			throw new IllegalArgumentException("Don't have relative resolver for type rep'd by class: " + 
					type.getClass().getName());
		}
		
		Iterator it = setOfMaps.iterator();
		AllowedHashMap<String, HashMap<String, HashSet<ExceptionClassDesc>>> definitions;
		IType tempType;
		Object param1 = null; /* param1, param2 used to setup method call below */
		Object param2 = null;
		boolean allowed, internalContext = context != EXTERNAL_CONTEXT;
		
		while(it.hasNext()) { // looping through the maps of allowed and denied
			// retrieve one allowed definitions
			definitions = (AllowedHashMap)it.next();
			allowed = definitions.isAllowed();
			// Each map walks the hierarchy again from the declaring type.
			count = 0;
			
			fqcn = mType.getFullyQualifiedName('.');
			// The loop checks the declaring type, then each supertype upward, up to the last one
			// in the array or java.lang.Object.
			while(!fqcn.equals("java.lang.Object") && count <= superTypes.length) {

				// within a class hierarchy looking for method names
				HashMap<String, HashSet<ExceptionClassDesc>> tempMethodMap =
					definitions.get(fqcn);

				if(tempMethodMap != null) {
					// look up the method by its fully qualified and its simple signature
					String fqMethodName1 = Util.constructMethodStringFQParams(method).trim();
					String methodName1 = Util.constructMethodString(method).trim();
					// The fully qualified signature is tried before the simple one.
					String[] methodNames = new String[] {fqMethodName1, methodName1};
					
					for(int i = 0; i < methodNames.length; i++) {
						HashSet<ExceptionClassDesc> triedExceptions = tempMethodMap.get(methodNames[i]);
						
						if(triedExceptions != null) {							
							/*
							 * If we match on method name and the context is external while the
							 * definitions are internal, the exception is considered hidden.
							 */
							if(!internalContext && definitions.isInternal()) {
								// A method listed in an internal map always hides exceptions in an
								// external context, whatever the map's allowed flag.
								return true; // it is hidden
							}

							Iterator setIt = triedExceptions.iterator();
							while(setIt.hasNext()) { // loop through exceptions
								ExceptionClassDesc fqType = (ExceptionClassDesc) setIt.next();
								
								if(fqType.isIncludeSubclasses()) { 
									/*
									 * is the type a subclass of the exception class named in the definition?
									 */
									try {
										if(type instanceof IType) {
											param1 = CachedTypeLookup.getInstance().getType(fqType.getFqcn());
											param2 = type;
										} else {
											param1 = fqType.getFqcn();
											param2 = type;
										}
										
										// now the logic
										if(rr.isSubclassOf(param1, param2)) {
											// Finds whether the definition's exception class and
											// the given type are related, using the resolver that
											// matches the type's representation.
											return allowed;
										} 
										
										// don't return, need to check other names
									} catch (ClassNotFoundException cnfe) {
										// swallow and check the other exceptions
									}
								} else { /* if we're not checking for subclasses */
									String typeFqn = (type instanceof IType) ?
									
											((IType)type).getFullyQualifiedName('.') :
												new String(((ReferenceBinding)type).readableName());
									
									if(fqType.getFqcn().equals(typeFqn)) {
										return allowed;
									}
								}
							} // end of while loop
							// Once a method entry matches and no listed exception fits, the
							// opposite verdict is returned and later maps are not checked.
							return !allowed;
						} // end of if: if triedExceptions != null
					} // end of for loop
				} // end of if: if tempMethodMap != null
				// go to the next supertype, if any
				if(count == superTypes.length)
					break;
				tempType = superTypes[count++];
				fqcn = tempType.getFullyQualifiedName('.');
			} // end of while loop
		} // end of while loop

		// Not hidden when no map defines the method for the class or its checked supertypes.
		return false;
	}

	protected int getErrorLineNo() {
		return errorLineNo;
	}

	private static class AllowedHashMap<K, V> extends HashMap<K, V> {
		private boolean isAllowed;
		private boolean isInternal;

		public AllowedHashMap(boolean isAllowed, boolean isInternal) {
			super();
			this.isAllowed = isAllowed;
			this.isInternal = isInternal;
		}
		public boolean isInternal() {
			return isInternal;
		}
		public void setInternal(boolean isInternal) {
			this.isInternal = isInternal;
		}
		public boolean isAllowed() {
			return isAllowed;
		}

		public void setAllowed(boolean isAllowed) {
			this.isAllowed = isAllowed;
		}
	}

}
