/*
 * Stand-in for Android's ICU-backed java.util.Locale on the host JVM that runs Robolectric.
 * On Android, getISO3Country() answers a locale made from 3-letter codes, such as
 * new Locale("eng", "USA", ""), with its region "USA"; the host JVM throws
 * MissingResourceException for it. This Java agent (given to surefire with -javaagent) rewrites
 * the method to return a 3-letter region as it stands and to do the JVM's lookup otherwise.
 */
package host;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Locale;

public class Iso3Country implements ClassFileTransformer {
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        instrumentation.addTransformer(new Iso3Country(), true);
        instrumentation.retransformClasses(Locale.class);
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        if (!"java/util/Locale".equals(name)) return null;
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, method, descriptor, signature, exceptions);
                if (!method.equals("getISO3Country")) return visitor;
                return new MethodVisitor(Opcodes.ASM9, visitor) {
                    @Override
                    public void visitCode() {
                        // String region = getCountry(); if (region.length() == 3) return region;
                        super.visitCode();
                        Label lookup = new Label();
                        super.visitVarInsn(Opcodes.ALOAD, 0);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Locale", "getCountry", "()Ljava/lang/String;", false);
                        super.visitInsn(Opcodes.DUP);
                        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "length", "()I", false);
                        super.visitInsn(Opcodes.ICONST_3);
                        super.visitJumpInsn(Opcodes.IF_ICMPNE, lookup);
                        super.visitInsn(Opcodes.ARETURN);
                        super.visitLabel(lookup);
                        super.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/String"});
                        super.visitInsn(Opcodes.POP);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
