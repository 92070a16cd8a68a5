/*
 * At startup keeps, by internal name, the bytes of each class in the argument's jar annotated with
 * Weaving, adds the jar to the system class path and registers as transformer. When a class of a
 * kept name loads, fields it lacks are copied in, and a same-named, same-descriptor method is
 * renamed with $origin and made private; the weaving method is added, its OriginMethod calls
 * replaced by a call of the renamed one.
 */
package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Stand-in for the monitoring agent's weaving engine, as a java agent whose argument names the
 * plugin jar: each class of the jar marked with @Weaving is merged into the class of the same name
 * when that class loads.
 */
public class WeavingAgent implements ClassFileTransformer {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

	/** Class file bytes of the weaving classes, by internal name. */
	private final Map<String, byte[]> weavings = new HashMap<String, byte[]>();

	public static void premain(String pluginJar, Instrumentation inst) throws IOException {
		WeavingAgent agent = new WeavingAgent();
		JarFile jar = new JarFile(pluginJar);
		for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			if (entry.getName().endsWith(".class")) {
				byte[] bytes = read(jar.getInputStream(entry));
				ClassNode node = node(bytes);
				if (node.visibleAnnotations != null) {
					for (AnnotationNode annotation : node.visibleAnnotations) {
						if (WEAVING.equals(annotation.desc)) {
							agent.weavings.put(node.name, bytes);
						}
					}
				}
			}
		}
		inst.appendToSystemClassLoaderSearch(jar);
		inst.addTransformer(agent);
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		byte[] weaving = weavings.get(className);
		if (weaving == null)
			return null;
		try {
			ClassNode target = node(bytes);
			weave(target, node(weaving));
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			target.accept(writer);
			return writer.toByteArray();
		} catch (Throwable t) {
			Logger.println("weaving " + className, t);
			return null;
		}
	}

	private static void weave(ClassNode target, ClassNode weaving) {
		for (FieldNode field : weaving.fields) {
			boolean present = false;
			for (FieldNode own : target.fields) {
				present |= own.name.equals(field.name);
			}
			if (!present) {
				target.fields.add(field);
			}
		}
		for (MethodNode method : weaving.methods) {
			if (method.name.startsWith("<") || (method.access & Opcodes.ACC_ABSTRACT) != 0)
				continue;
			for (MethodNode origin : target.methods) {
				if (origin.name.equals(method.name) && origin.desc.equals(method.desc)) {
					origin.name += "$origin";
					origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
					for (AbstractInsnNode insn : method.instructions.toArray()) {
						if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
							method.instructions.insert(insn, callOrigin(target.name, origin));
							method.instructions.remove(insn);
						}
					}
				}
			}
			target.methods.add(method);
		}
	}

	/** Calls the original method on this with the method's own arguments, leaving one reference. */
	private static InsnList callOrigin(String owner, MethodNode origin) {
		InsnList call = new InsnList();
		call.add(new VarInsnNode(Opcodes.ALOAD, 0));
		int local = 1;
		for (Type argument : Type.getArgumentTypes(origin.desc)) {
			call.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
			local += argument.getSize();
		}
		call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
		if (Type.getReturnType(origin.desc) == Type.VOID_TYPE) {
			call.add(new InsnNode(Opcodes.ACONST_NULL));
		}
		return call;
	}

	private static ClassNode node(byte[] bytes) {
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		return node;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
