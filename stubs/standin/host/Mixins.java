// Stand-in for the mixin runtime Fabric Loader brings (stubs/): runs the mods' mixin handlers from the stand-in targets.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Nothing is woven: {@link #load} reads the mixin configs the mods' fabric.mod.json name, makes one
 * instance of each mixin class and notes its {@code @Inject} and {@code @ModifyVariable} handlers by
 * target class and method; a stand-in target method then calls {@link #inject} or {@link #modify}
 * at its head. Until {@link #load} runs (the host does it at start) no handler runs.
 */
public final class Mixins {
    private record Handler(Object mixin, Method method, boolean modifies) {}

    /** Handlers by "target class name#method name". */
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private Mixins() {}

    /** Reads every mod's mixin configs from the class path and notes their handlers. */
    public static synchronized void load(ClassLoader cl) throws IOException, ReflectiveOperationException {
        HANDLERS.clear();
        for (URL mod : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject meta = json(mod);
            if (!meta.has("mixins")) continue;
            for (JsonElement e : meta.getAsJsonArray("mixins")) {
                String name = e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString();
                URL config = cl.getResource(name);
                if (config == null) throw new IOException("mixin config " + name + " not found");
                JsonObject c = json(config);
                for (String list : new String[] {"mixins", "client"}) {
                    if (!c.has(list)) continue;
                    for (JsonElement m : c.getAsJsonArray(list)) {
                        addMixin(cl, c.get("package").getAsString() + "." + m.getAsString());
                    }
                }
            }
        }
    }

    /** Runs the {@code @Inject} handlers of {@code method} on {@code target}'s class with the method's arguments. */
    public static void inject(Object target, String method, Object... args) {
        for (Handler h : handlers(target, method)) {
            if (h.modifies() || h.method().getParameterCount() != args.length + 1) continue;
            Object[] a = Arrays.copyOf(args, args.length + 1);
            a[args.length] = new CallbackInfo(method, false);
            call(h, a);
        }
    }

    /** Passes an argument of {@code method} through its {@code @ModifyVariable} handlers; returns the result. */
    @SuppressWarnings("unchecked")
    public static <T> T modify(Object target, String method, T value) {
        T v = value;
        for (Handler h : handlers(target, method)) {
            if (h.modifies() && h.method().getParameterCount() == 1) v = (T) call(h, new Object[] {v});
        }
        return v;
    }

    private static List<Handler> handlers(Object target, String method) {
        if (HANDLERS.isEmpty()) return List.of();
        List<Handler> out = new ArrayList<>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            out.addAll(HANDLERS.getOrDefault(c.getName() + "#" + method, List.of()));
        }
        return out;
    }

    private static Object call(Handler h, Object[] args) {
        try {
            return h.method().invoke(h.mixin(), args);
        } catch (InvocationTargetException e) {
            // A woven handler runs inline, so what it throws leaves the target method.
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addMixin(ClassLoader cl, String className) throws IOException, ReflectiveOperationException {
        List<String> targets = targets(cl, className);
        Class<?> type = Class.forName(className, true, cl);
        Constructor<?> ctor = type.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object mixin = ctor.newInstance();
        for (Method m : type.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            ModifyVariable modify = m.getAnnotation(ModifyVariable.class);
            String[] methods = inject != null ? inject.method() : modify != null ? modify.method() : null;
            if (methods == null) continue;
            m.setAccessible(true);
            for (String target : targets) {
                for (String spec : methods) {
                    int paren = spec.indexOf('(');
                    String key = target + "#" + (paren < 0 ? spec : spec.substring(0, paren));
                    HANDLERS.computeIfAbsent(key, k -> new ArrayList<>()).add(new Handler(mixin, m, modify != null));
                }
            }
        }
    }

    /** The target classes of a mixin: its {@code @Mixin} annotation is kept in the class file only, so ASM reads it. */
    private static List<String> targets(ClassLoader cl, String className) throws IOException {
        List<String> out = new ArrayList<>();
        try (InputStream in = cl.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IOException("mixin class " + className + " not found");
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (!desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    out.add(value instanceof Type t ? t.getClassName() : ((String) value).replace('/', '.'));
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return out;
    }

    static JsonObject json(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
