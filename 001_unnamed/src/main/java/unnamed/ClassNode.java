package unnamed;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.ClassDef;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stores a reference to the class definition, class data, and all methods
 * defined on the class.
 */
public class ClassNode {
	private ClassDef classDef;
	private ClassData classData;
	
	private String name;
	
	/**
	 * Used as the class identity: extendsClass, implementsInterface and findMatchingMethod compare
	 * indices, never object references.
	 */
	private int classIndex;

	private ClassNode superclass;
	/**
	 * The interfaces the class lists directly; implementsInterface walks them.
	 */
	private List<ClassNode> interfaces;
	
	private List<FieldEntry> fields;
	private List<MethodEntry> methods;
	private MethodEntry staticInit;
	private MethodEntry instanceInit;
	
	private Annotation[] annotations;
	
	public ClassNode(ClassDef def, ClassData data) {
		this.classDef = def;
		this.classData = data;
	}

	public ClassDef getClassDef() {
		return classDef;
	}

	public ClassData getClassData() {
		return classData;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getClassIndex() {
		return this.classIndex;
	}

	public void setClassIndex(int index) {
		this.classIndex = index;
	}

	public ClassNode getSuperclass() {
		return superclass;
	}

	public void setSuperclass(ClassNode superclass) {
		this.superclass = superclass;
	}
	
	public List<ClassNode> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(List<ClassNode> interfaces) {
		this.interfaces = interfaces;
	}

	public List<FieldEntry> getFields() {
		return fields;
	}

	public void setFields(List<FieldEntry> fields) {
		this.fields = fields;
	}

	public List<MethodEntry> getMethods() {
		return methods;
	}

	public void setMethods(List<MethodEntry> methods) {
		this.methods = methods;
	}
	
	public MethodEntry getStaticInit() {
		return this.staticInit;
	}
	
	public void setStaticInit(MethodEntry entry) {
		this.staticInit = entry;
	}
	
	public MethodEntry getInstanceInit() {
		return this.instanceInit;
	}
	
	public void setInstanceInit(MethodEntry entry) {
		this.instanceInit = entry;
	}

	/**
	 * Linear scan on name and full descriptor, in this class only; methods must be set first.
	 * Returns the first match.
	 */
	public MethodEntry findMethod(String name, String prototype) {
		for(int i = 0; i < methods.size(); i++) {
			if(methods.get(i).getName().equals(name) && methods.get(i).getPrototype().getDescriptor().equals(prototype)) {
				return methods.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Traverses the chain of superclasses in found classes to find
	 * the given method name and prototype.
	 * @return The matching method or null if no
	 * matching methods were found.
	 */
	public MethodEntry findMethodInherited(String name, String prototype) {
		MethodEntry entry = findMethod(name, prototype);
		if(entry != null) {
			return entry;
		}
		if(superclass == null) {
			return null;
		}
		// Recursion ends at a class whose superclass is null.
		return superclass.findMethodInherited(name, prototype);
	}

	/**
	 * Starts at the superclass, so a class never extends itself.
	 */
	public boolean extendsClass(ClassNode node) {
		for(ClassNode parent = this.superclass; parent != null; parent = parent.getSuperclass()) {
			if(parent.getClassIndex() == node.getClassIndex()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the entries of this class and each superclass by index, then whether any collected
	 * entry reaches node through the interfaces it extends. getInterfaces must be non-null for
	 * every class on the chain.
	 */
	public boolean implementsInterface(ClassNode node) {
		ClassNode classNode = this;
		Set<ClassNode> listedInterfaces = new HashSet<ClassNode>();
		do {
			Iterator<ClassNode> interfaces = classNode.getInterfaces().iterator();
			while(interfaces.hasNext()) {
				ClassNode interfaceNode = interfaces.next();
				if(interfaceNode.getClassIndex() == node.getClassIndex()) {
					return true;
				}
				else {
					listedInterfaces.add(interfaceNode);
				}
			}
			classNode = classNode.getSuperclass();
		} while(classNode != null);
		
		Iterator<ClassNode> listedIter = listedInterfaces.iterator();
		while(listedIter.hasNext()) {
			ClassNode c = listedIter.next();
			if(c.implementsInterface(node)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Matches on the name and proto indices of the method ids, so both entries must come from the
	 * same index space. Searches this class first, then each superclass.
	 */
	public MethodEntry findMatchingMethod(MethodEntry method) {
		ClassNode node = this;
		do {
			Iterator<MethodEntry> entries = node.getMethods().iterator();
			while(entries.hasNext()) {
				MethodEntry e = entries.next();
				if(e.getMethodId().getProtoIndex() == method.getMethodId().getProtoIndex() &&
						e.getMethodId().getNameIndex() == method.getMethodId().getNameIndex()) {
					return e;
				}
			}
			node = node.getSuperclass();
		} while(node != null);

		return null;
	}

	public Annotation[] getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Annotation[] a) {
		this.annotations = a;
	}
}
