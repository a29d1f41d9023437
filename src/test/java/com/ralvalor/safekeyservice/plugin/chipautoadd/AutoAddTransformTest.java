/*
 * setUp compiles a small set of sources into one classes dir for each test, and pick and jar copy
 * chosen class files from it into the dirs and jars that input wraps as transform inputs.
 * transform runs AutoAddTransform with every output placed under out. The assertions then compare
 * snapshots or jar entry lists, and assertChips loads the binder from the outputs to see which
 * chips it returns. Each test sets up one case by where the binder, the annotations and the chips
 * sit among the dirs and jars.
 */
package com.ralvalor.safekeyservice.plugin.chipautoadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs AutoAddTransform on classes compiled here, with mocks standing in for AGP's inputs and
 * output provider.
 */
public class AutoAddTransformTest {
    /**
     * Class file paths relative to both the classes dir and a jar root, so one string serves pick,
     * jar and the jar entry names.
     */
    private static final String BINDER = "com/ralvalor/multichip/GetMultiJniApiBinder.class";
    private static final String CHIP_FOR_CALL = "com/ralvalor/multichip/anno/AutoChipForCall.class";
    private static final String WRITE_LIST = "com/ralvalor/multichip/anno/AutoWriteList.class";
    private static final String CHIP_A = "com/example/chip/ChipA.class";
    // A package that starts with "class" must keep its name.
    private static final String CHIP_B = "com/example/classic/ChipB.class";

    /**
     * TemporaryFolder gives each test fresh dirs, so the fixed names classes, out, 0, 1 and 2
     * never clash across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the compiled classes that pick and jar copy from.
     */
    private File classes;
    /**
     * Where the mocked output provider places every transform output.
     */
    private File out;

    @Before
    public void setUp() throws IOException {
        // Javassist defines the annotation types in the context loader, so each test gets its own.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], getClass().getClassLoader()));
        out = tmp.newFolder("out");
        // Plain and Lib carry no annotation and are not the binder, so they serve as inputs the
        // transform has no reason to touch.
        classes = compile(
                "com.ralvalor.multichip.anno.AutoChipForCall", "public @interface AutoChipForCall {}",
                "com.ralvalor.multichip.anno.AutoWriteList", "public @interface AutoWriteList {}",
                "com.ralvalor.multichip.GetMultiJniApiBinder", "import java.util.*;\n"
                        + "public class GetMultiJniApiBinder {\n"
                        + "    @com.ralvalor.multichip.anno.AutoWriteList List<Object> chips = new ArrayList<>();\n"
                        + "    public List<Object> getChipForCallList() { return chips; }\n}",
                "com.example.chip.ChipA", "@com.ralvalor.multichip.anno.AutoChipForCall public class ChipA {}",
                "com.example.classic.ChipB", "@com.ralvalor.multichip.anno.AutoChipForCall public class ChipB {}",
                "com.example.plain.Plain", "public class Plain {}",
                "com.example.plain.Lib", "public class Lib {}");
    }

    @Test
    public void passesInputsWithoutTargetsThroughUnchanged() throws Exception {
        // Outputs are named after the inputs, so dir 0 ends up at out/0 and jar 1 at out/1.jar.
        File dir = pick("0", "com/example/plain/Plain.class");
        File jar = jar("1", "com/example/plain/Lib.class");

        transform(input(dir, jar));

        // The dir output is compared file by file, bytes included, while the jar is compared as a
        // whole file.
        assertEquals(snapshot(dir), snapshot(new File(out, "0")));
        assertTrue(FileUtils.contentEquals(jar, new File(out, "1.jar")));
    }

    @Test
    public void injectsTheBinderInTheAppClassesDir() throws Exception {
        File dir = pick("0", BINDER, CHIP_FOR_CALL, WRITE_LIST, CHIP_A);
        // A second class dir, as Kotlin adds: both outputs must stay.
        File second = pick("1", CHIP_B);
        // Taken before the transform, so the next assert proves the input dir was not edited in
        // place.
        Map<String, String> input = snapshot(dir);

        transform(input(dir, second));

        assertEquals(input, snapshot(dir));
        // Only the names are compared at out/0 because the binder there changes; its new behaviour
        // is checked by assertChips.
        assertEquals(input.keySet(), snapshot(new File(out, "0")).keySet());
        // ChipB exists only in the second dir, so the binder in the first output must still list
        // it.
        assertChips(new File(out, "0"), new File(out, "1"));
    }

    @Test
    public void injectsTheBinderInALibraryJarWithChipsFromEveryInput() throws Exception {
        File dir = pick("0", CHIP_B);
        // The reverse of the app case: here the binder and ChipA sit in a jar, and ChipB sits in a
        // dir.
        File jar = jar("1", BINDER, CHIP_FOR_CALL, WRITE_LIST, CHIP_A);

        // An earlier build in the same daemon, whose binder must not be read again.
        transform(input(pick("2", BINDER, CHIP_FOR_CALL, WRITE_LIST)));
        // AGP's order: the project's classes, then the libraries.
        transform(input(dir), input(jar));

        // The rewritten jar keeps exactly the same entry names, so no class is added or dropped.
        assertEquals(entries(jar), entries(new File(out, "1.jar")));
        // ChipB comes from the dir input and ChipA from the jar's own input, so the binder must
        // gather chips across separate inputs of one call.
        assertChips(new File(out, "0"), new File(out, "1.jar"));
    }

    /** The binder, loaded from the outputs, hands back one new ChipA and one new ChipB. */
    private static void assertChips(File... outputs) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (File output : outputs) {
            urls.add(output.toURI().toURL());
        }
        // A null parent keeps the test's own class path out, so the binder, the annotations and
        // the chips must all load from the outputs.
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), null)) {
            Class<?> binder = loader.loadClass("com.ralvalor.multichip.GetMultiJniApiBinder");
            // newInstance runs the no-arg constructor, and the getter is called on that fresh
            // instance.
            List<?> chips = (List<?>) binder.getMethod("getChipForCallList").invoke(binder.newInstance());
            // Names are sorted so the order in which chips were added does not matter, while a
            // missing, extra or duplicate chip still fails the check.
            assertEquals(Arrays.asList("com.example.chip.ChipA", "com.example.classic.ChipB"),
                    chips.stream().map(chip -> chip.getClass().getName()).sorted().collect(Collectors.toList()));
        }
    }

    /**
     * Sorted entry names of a jar, so two jars compare equal whatever order their entries were
     * written in.
     */
    private static List<String> entries(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            return file.stream().map(JarEntry::getName).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Compiles pairs of a name and a body; each body gets a package line taken from its name, so
     * com.example.chip.ChipA gets package com.example.chip.
     */
    private File compile(String... nameAndBody) throws IOException {
        // newFolder with a name fails if that folder already exists, so compile can run only once
        // per test.
        File dir = tmp.newFolder("classes");
        List<JavaFileObject> units = new ArrayList<>();
        // The loop steps by two because even slots hold names and odd slots hold bodies; an odd
        // count would read past the end.
        for (int i = 0; i < nameAndBody.length; i += 2) {
            String name = nameAndBody[i];
            String code = "package " + name.substring(0, name.lastIndexOf('.')) + ";\n" + nameAndBody[i + 1];
            // The URI path mirrors the class name, because javac expects a public class to sit in
            // a file of the same name.
            units.add(new SimpleJavaFileObject(URI.create("string:///" + name.replace('.', '/') + ".java"),
                    JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return code;
                }
            });
        }
        // The null writer, file manager and diagnostics fall back to defaults, so errors go to
        // stderr; -d places class files under dir by package.
        assertTrue(ToolProvider.getSystemJavaCompiler()
                .getTask(null, null, null, Arrays.asList("-d", dir.getPath()), null, units).call());
        return dir;
    }

    /** A new dir holding the given compiled classes. */
    private File pick(String name, String... paths) throws IOException {
        // The name also becomes the input name, and through it the output name under out.
        File dir = tmp.newFolder(name);
        for (String path : paths) {
            // copyFile creates parent dirs, which keeps the package path under the new dir.
            FileUtils.copyFile(new File(classes, path), new File(dir, path));
        }
        return dir;
    }

    /** A new jar holding the given compiled classes. */
    private File jar(String name, String... paths) throws IOException {
        // Named NAME.jar; input strips the suffix and transform adds it back, so the output
        // becomes out/NAME.jar.
        File jar = tmp.newFile(name + ".jar");
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar))) {
            for (String path : paths) {
                // Only class entries are written, with no directory entries, so entries lists
                // exactly the given paths.
                jos.putNextEntry(new JarEntry(path));
                jos.write(FileUtils.readFileToByteArray(new File(classes, path)));
            }
        }
        return jar;
    }

    /** One input stream, as AGP hands it: its dirs and jars named by their file names. */
    private TransformInput input(File... files) {
        List<DirectoryInput> dirs = new ArrayList<>();
        List<JarInput> jars = new ArrayList<>();
        for (File file : files) {
            // Anything that is not a directory is treated as a jar.
            if (file.isDirectory()) {
                DirectoryInput dir = mock(DirectoryInput.class);
                when(dir.getFile()).thenReturn(file);
                when(dir.getName()).thenReturn(file.getName());
                dirs.add(dir);
            } else {
                JarInput jar = mock(JarInput.class);
                when(jar.getFile()).thenReturn(file);
                // The suffix is removed so that the output provider's .jar is not doubled.
                when(jar.getName()).thenReturn(file.getName().replace(".jar", ""));
                jars.add(jar);
            }
        }
        TransformInput input = mock(TransformInput.class);
        when(input.getDirectoryInputs()).thenReturn(dirs);
        when(input.getJarInputs()).thenReturn(jars);
        return input;
    }

    /** Runs the transform with outputs at out/NAME for a dir and out/NAME.jar for a jar. */
    private void transform(TransformInput... inputs) throws Exception {
        TransformOutputProvider provider = mock(TransformOutputProvider.class);
        // Argument 0 is the name and argument 3 the format; JAR adds .jar, and any other format
        // gives a plain dir path.
        when(provider.getContentLocation(anyString(), any(), any(), any())).thenAnswer(call ->
                new File(out, call.getArgument(0) + (call.getArgument(3) == Format.JAR ? ".jar" : "")));
        TransformInvocation invocation = mock(TransformInvocation.class);
        // All inputs go into one invocation: several inputs in one call model one build, while
        // separate calls model separate builds.
        when(invocation.getInputs()).thenReturn(Arrays.asList(inputs));
        when(invocation.getOutputProvider()).thenReturn(provider);
        new AutoAddTransform(null).transform(invocation);
    }

    /** Each file under dir by its relative path, with its content. */
    private static Map<String, String> snapshot(File dir) throws IOException {
        // A TreeMap orders entries by path, so equal snapshots compare equal and a mismatch is
        // reported in a stable order.
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Arrays.toString turns the bytes into a String that can be compared; both sides
                // build their relative paths the same way, with the platform separator.
                files.put(dir.toPath().relativize(path).toString(), Arrays.toString(Files.readAllBytes(path)));
            }
        }
        return files;
    }
}
