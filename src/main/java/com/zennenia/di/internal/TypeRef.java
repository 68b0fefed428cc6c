package com.zennenia.di.internal;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Wraps generic type information.
 * This is the wrapper for resolving generic type information.
 */
public abstract class TypeRef {
	
	boolean useSimpleNames = false;
	
	private final Type rawType;
	
	protected TypeRef(Type rawType) {
		this.rawType = rawType;
	}
	
	/**
	 * Checks if objects with generic type information represented by this {@link TypeRef} can be
	 * assigned to type variables represented by given {@link TypeRef}.
	 * 
	 * @param ref The {@link TypeRef} to checked against
	 * @return true if type represented by this {@link TypeRef} can be assigned to the type represented by given {@link TypeRef},
	 * false otherwise
	 */
	public boolean isAssignableTo(TypeRef ref) {
		// A null ref gives false.
		return ref != null && ref.isAssignableFrom(this);
	}
	
	/**
	 * Checks if given {@link TypeRef} can be assigned to type variables represented by this {@link TypeRef}.
	 * 
	 * @param ref The other {@link TypeRef}
	 * @return true if type represented by given {@link TypeRef} can be assigned to the type represented by this {@link TypeRef},
	 * false otherwise
	 */
	public abstract boolean isAssignableFrom(TypeRef ref);

	abstract List<TypeRef> parents();

	abstract Set<String> vTypes();

	abstract void updateVTypesFrom(TypeRef ref, Map<String, TypeRef> accumulator);

	abstract void updateVTypes(Map<String, TypeRef> varTypeMap);

	abstract boolean isTyped();

	abstract Kind kind();

	/**
	 * This returns the name as in the current source code.
	 * @return Name of this Type as in the source code.
	 */
	public abstract String name();

	/**
	 * Returns raw name of this {@link TypeRef}
	 * i.e., {@link List}{@code <}{@link String}{@code >} => {@link List}
	 * 
	 * @return the raw name of this TypeRef
	 */
	public abstract String rawName();

	/**
	 * Returns typed name of this type.
	 * i.e., {@link List}{@code <}{@link String}{@code >} => {@link List}{@code <}{@link String}{@code >}.
	 * 
	 * @return the typed name of this TypeRef
	 */
	public abstract String typedName();

	Type rawType() {
		return rawType;
	}
	
	/**
	 * These getAs* methods return null when the runtime class differs, so callers must check the
	 * result.
	 */
	CType getAsCType() {
		return this instanceof CType ? (CType) this : null;
	}
	
	AType getAsAType() {
		return this instanceof AType ? (AType) this : null;
	}
	
	PType getAsPType() {
		return this instanceof PType ? (PType) this : null;
	}
	
	GAType getAsGAType() {
		return this instanceof GAType ? (GAType) this : null;
	}
	
	BType getAsBType() {
		return this instanceof BType ? (BType) this : null;
	}
	
	UBType getAsUBType() {
		return this instanceof UBType ? (UBType) this : null;
	}
	
	LBType getAsLBType() {
		return this instanceof LBType ? (LBType) this : null;
	}
	
	WType getAsWType() {
		return this instanceof WType ? (WType) this : null;
	}
	
	VType getAsVType() {
		return this instanceof VType ? (VType) this : null;
	}
	
	boolean isStringClass() {
		return Optional.ofNullable(getAsCType())
				.map(c -> String.class.equals(c.getType()))
				.orElse(false);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name();
	}
	
	/**
	 * A generic class is crawled with the raw class as its type, so no variables are mapped. It
	 * then becomes a PType whose arguments are its own type parameters.
	 */
	static TypeRef fromClass(Class<?> clazz) {
		Set<String> visitedTypes = new HashSet<>();
		List<TypeRef> parents = new LinkedList<>();
		TypeRef res;
		if (CommonUtil.isEmpty(clazz.getTypeParameters())) {
			res = fromType(clazz, clazz, visitedTypes, true);
		} else {
			crawlParents(parents, clazz, clazz, visitedTypes);
			res = pType(clazz, clazz.getTypeParameters(), parents, visitedTypes);
		}
		return res;
	}
	
	
	static TypeRef fromMethod(Method method) {
		return fromType(method.getGenericReturnType(), method.getReturnType(), new HashSet<>(), true);
	}
	
	static TypeRef fromParameter(Parameter parameter) {
		return fromType(parameter.getParameterizedType(), parameter.getType(), new HashSet<>(), false);
	}
	
	static TypeRef fromType(Type type) {
		return fromType(type, null, new HashSet<>(), false);
	}
	
	/**
	 * Returns null for a null type, for a ParameterizedType whose raw class is already in
	 * visitedTypes, and for Type kinds not handled here. When clazz is given, it is used in place
	 * of the parameterized type's raw class.
	 */
	static TypeRef fromType(Type type, Class<?> clazz, Set<String> visitedTypes, boolean crawlParents) {
		TypeRef res = null;
		if(type == null) {
			return res;
		}
		if (type instanceof Class) {
			Class<?> c = (Class<?>) type;
			if (c.isArray()) {
				res = new AType(c, crawlParents);
			} else {
				List<TypeRef> parents;
				if (crawlParents) {
					parents = new LinkedList<>();
					crawlParents(parents, (clazz == null ? TypeUtil.toClass(type) : clazz), type,
							visitedTypes);
				} else {
					parents = Collections.emptyList();
				}
				res = new CType(c, parents);
			}
		} else if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)type;
			Class<?> pClass;
			if(clazz == null) {
				pClass = TypeUtil.toClass(pt.getRawType());
			}else {
				pClass = clazz;
			}
			// This visited check stops endless recursion on self-referencing declarations such as
			// Node<T extends Node<T>>. getTypeRefs retries the null it produces.
			if (!visitedTypes.contains(pClass.getTypeName())) {
				List<TypeRef> parents;
				if (crawlParents) {
					parents = new LinkedList<>();
					crawlParents(parents, pClass, type, visitedTypes);
				} else {
					parents = Collections.emptyList();
				}
				res = pType(pClass, pt.getActualTypeArguments(), parents, visitedTypes);
			}
		} else if (type instanceof TypeVariable) {
			TypeVariable<?> tv = (TypeVariable<?>) type;
			Type[] bounds = tv.getBounds();
			// isEmpty treats a sole Object bound as no bound, so a plain T (implicitly bounded by
			// Object) becomes a VType and not a BType.
			if (isEmpty(bounds)) {
				res = new VType(type, tv.getName());
			} else {
				List<TypeRef> typeBounds = getTypeRefs(clazz, bounds, visitedTypes);
				res = CommonUtil.isEmpty(typeBounds) ? new VType(type, tv.getName())
						: new BType(type, tv.getName(), typeBounds);
			}
		} else if (type instanceof WildcardType) {
			WildcardType wt = (WildcardType) type;
			// A bare ? reports Object as its upper bound and counts as unbounded. ? extends Number
			// becomes a UBType. ? super X has a lower bound and becomes an LBType.
			boolean noUpperBound = isEmpty(wt.getUpperBounds());
			boolean noLowerBound = isEmpty(wt.getLowerBounds());
			if (noUpperBound && noLowerBound) {
				res = new WType(type);
			} else if (noLowerBound){
				res = new UBType(type, getTypeRefs(clazz, wt.getUpperBounds(), visitedTypes));
			} else {
				res = new LBType(type, getTypeRefs(clazz, wt.getLowerBounds(), visitedTypes));
			}
		} else if (type instanceof GenericArrayType) {
			res = new GAType((GenericArrayType) type);
		} else {
			System.out.println("Unhandled Type: " + type.getClass());
		}
		return res;
	}
	
	/**
	 * Appends every superclass except Object, and all interfaces, to parents. Returns at once for
	 * null, Object, or a class already in visitedTypes.
	 */
	static void crawlParents(List<TypeRef> parents, Class<?> clazz, Type type, Set<String> visitedTypes) {
		if (clazz == null || clazz.equals(Object.class) || visitedTypes.contains(clazz.getTypeName())) {
			return;
		} else {
			visitedTypes.add(clazz.getTypeName());
		}
		Set<String> guarded = new HashSet<>(visitedTypes); // clazz and the types being crawled around it
		Map<String, TypeRef> varTypeMap = new HashMap<>(); // To map actual type against Type Variable used in super class
		List<TypeRef> gTypes = null;
		if (type instanceof ParameterizedType) {
			final ParameterizedType pt = (ParameterizedType) type;
			gTypes = getTypeRefs(clazz, pt.getActualTypeArguments(), visitedTypes);
			mapActualTypes(clazz, gTypes, varTypeMap);
		}
		Class<?> curr = clazz; // Actual class
		Class<?> pClass = curr.getSuperclass(); // Super Class
		// For an interface, or a class directly extending Object, the loop is skipped and only
		// interfaces are crawled.
		boolean reachedTop = (pClass == null) || pClass.getName().equals("java.lang.Object");
		while (!reachedTop) { // Keep adding parents till reaching Object class
			Type gType = curr.getGenericSuperclass();
			if (gType instanceof ParameterizedType) {
				ParameterizedType pType = (ParameterizedType) gType;
				// Substitutes type variables in the superclass declaration with the actual types
				// known for curr.
				gTypes = reMapTypes(clazz, curr.getSuperclass(), pType, varTypeMap, visitedTypes);
				parents.add(new PType(pClass, pType, gTypes, Collections.emptyList()));
			} else {
				if (!(gType instanceof Class)) {
					// Should not have come here!
					System.out.println("Not handled type: " + gType.getTypeName());
				}
				parents.add(new CType(pClass, Collections.emptyList()));
			}
			crawlInterfaces(clazz, parents, curr, varTypeMap, visitedTypes);
			// The map is rebuilt for pClass's own type parameters from the remapped gTypes. The
			// next level can then resolve variables that pClass passes to its superclass.
			varTypeMap.clear();
			mapActualTypes(pClass, gTypes, varTypeMap);
			curr = pClass;
			pClass = curr.getSuperclass();
			reachedTop = ((pClass == null) || pClass.getName().equals("java.lang.Object"));
			// What a level added to visitedTypes is dropped before the next superclass; the guarded
			// types stay, so a self-bounded clazz is not crawled again.
			visitedTypes.retainAll(guarded);
		}
		// The topmost class below Object, clazz itself when the loop was skipped.
		crawlInterfaces(clazz, parents, curr, varTypeMap, visitedTypes);
	}
	
	private static PType pType(Class<?> clazz, Type[] types, List<TypeRef> parents, Set<String> visitedTypes) {
		List<TypeRef> pRefs = getTypeRefs(clazz, types, visitedTypes);
		return new PType(clazz, new PTypeRef(clazz, types, null), pRefs, parents);
	}
	
	private static boolean isEmpty(Type[] types) {
		return CommonUtil.isEmpty(types) || types[0].equals(Object.class);
	}
	
	private static List<Class<?>> loadClasses(Type[] types) {
		List<Class<?>> classes = new ArrayList<>(types.length);
		for (Type t : types) {
			classes.add(TypeUtil.toClass(t));
		}
		return classes;
	}

	/**
	 * Null results are dropped, so the returned list can be shorter than types. i still follows
	 * positions in types, so it indexes pClass's type parameters.
	 */
	private static List<TypeRef> getTypeRefs(Class<?> pClass, Type[] types, Set<String> visitedTypes) {
		List<TypeRef> pRefs = new ArrayList<>(types.length);
		int i = 0;
		for (Type t : types) {
			TypeRef typeRef = fromType(t, null, visitedTypes, true);
			// Check Recursion
			if (typeRef == null && pClass != null
					&& Arrays.stream(pClass.getTypeParameters()[i].getBounds()).anyMatch(b -> isSame(pClass, b))) {
				typeRef = fromType(t, null, new HashSet<>(), false);
			}
			if (typeRef != null) {
				pRefs.add(typeRef);
			}
			i++;
		}
		return pRefs;
	}
	
	/**
	 * A plain Class bound gives false; only a ParameterizedType with raw type c matches.
	 */
	private static boolean isSame(Class<?> c, Type t) {
		boolean res = false;
		if (t instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) t;
			res = pt.getRawType().equals(c);
		}
		return res;
	}
	
	/**
	 * Recurses into super-interfaces, each with a varTypeMap of its own interface's variables.
	 * visitedTypes is not checked here, so an interface reached along two paths is added twice.
	 */
	private static void crawlInterfaces(Class<?> source, List<TypeRef> parents, Class<?> clazz, Map<String, TypeRef> varTypeMap, 
			Set<String> visitedTypes) {
		Class<?>[] iClasses = clazz.getInterfaces();
		Type[] igTypes = clazz.getGenericInterfaces();
		// Both arrays are in declaration order and indexed in parallel.
		if (iClasses.length != igTypes.length) {
			System.out.println("Weird Case: interfaces.length and genericInterfaces.length does not match for class: "
					+ clazz.getName());
		}
		for (int i = 0; i < iClasses.length; i++) {
			Class<?> iClass = iClasses[i];
			Type iType = igTypes[i];
			Map<String, TypeRef> iVarTypeMap = new HashMap<>();
			if (iType instanceof ParameterizedType) {
				ParameterizedType pType = (ParameterizedType) iType;
				List<TypeRef> gTypes = reMapTypes(source, iClass, pType, varTypeMap, visitedTypes);
				mapActualTypes(iClass, gTypes, iVarTypeMap);
				parents.add(new PType(iClass, pType, gTypes, Collections.emptyList()));
			} else {
				if (!(iType instanceof Class)) {
					// Should not have come here!
					System.out.println("Not handled type: " + iType.getTypeName());
				}
				parents.add(new CType(iClass, Collections.emptyList()));
			}
			crawlInterfaces(source, parents, iClass, iVarTypeMap, visitedTypes);
		}
	}
	
	/**
	 * Example: Box<K, V> with gTypes [String, Integer] puts K=String and V=Integer. Keys are
	 * simple variable names, so each class or interface is mapped into a map of its own.
	 */
	private static void mapActualTypes(Class<?> clazz, List<TypeRef> gTypes, Map<String, TypeRef> varTypeMap){
		if (clazz.getTypeParameters().length == 0) {
			return;
		}
		if (gTypes == null) {
			System.out.println(
					"Weird Case: Super class has type variable but child class does not have. Should not have come here, instead have caught by compiler itself! Erroneous Class: "
							+ clazz.getName());
			return; // Cannot find any actual type
		}
		// Can happen when getTypeRefs dropped a null entry; nothing is mapped then.
		if (clazz.getTypeParameters().length != gTypes.size()) {
			System.out.println("Weird Case: Type Parameters size does not match with Generic Type Parameters for class: "
					+ clazz.getName());
			System.out.println(clazz.getTypeParameters().length + " vs " + gTypes);
			return;
		}
		for (int i = 0; i < clazz.getTypeParameters().length; i++) {
			TypeVariable<? extends Class<?>> tv = clazz.getTypeParameters()[i];
			varTypeMap.put(tv.getName(), gTypes.get(i));
		}
	}
	
	// Replace type variables(occurrence of T, E, K, V etc) in a list of types with actual type defined in super class 
	private static List<TypeRef> reMapTypes(Class<?> source, Class<?> pClass, ParameterizedType pType, Map<String, TypeRef> varTypeMap, 
			Set<String> visitedTypes) {
		// Example: A extends B<String> and B<T> extends C<T>. At B the map holds T=String, so C's
		// argument T becomes String. Unresolved variables stay as they are.
		List<TypeRef> currTypes = getTypeRefs(pClass, pType.getActualTypeArguments(), visitedTypes);
		for (int i = 0; i < currTypes.size(); i++) {
			TypeRef tr = currTypes.get(i);
			String var = getTypeVarName(tr);
			if(var != null) {
				tr = varTypeMap.get(var);
				if (tr == null) {
					System.out.println("WARNING: Could not substitute Type Variable " + currTypes.get(i).rawName() + " in class: "
							+ pType.getTypeName() + "! Source Class: " + source.getTypeName());
				} else {
					currTypes.set(i, tr);
				}
			}
		}
		return currTypes;
	}
	
	/**
	 * name() of an already typed VType yields its bound type's name, not the variable name.
	 * Wildcard kinds return null and are never substituted.
	 */
	private static String getTypeVarName(TypeRef typeRef) {
		String res;
		switch (typeRef.kind()) {
		case Bounded:
			res = typeRef.getAsBType().varName();
			break;
		case Variable:
			res = typeRef.name();
			break;
		default:
			res = null;
			break;
		}
		return res;
	}

}
