/*
 * Scans classes from directory and jar inputs with Javassist, records classes carrying the
 * AutoChipForCall annotation and where the GetMultiJniApiBinder class lives, then rewrites that
 * binder so its getChipForCallList method first refills a list field with new instances of the
 * recorded classes. Callers run injectDir or injectJar for each input and then doFinally once,
 * since doFinally reads classList, pathList, objPath and objIntoPath built by the scans. Jars are
 * unpacked to scratch dirs for scanning; a binder found in a jar is repacked into its output jar,
 * and scratch dirs are deleted.
 */
package com.ralvalor.safekeyservice.plugin.chipautoadd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.apache.commons.io.FileUtils;

public class ForInject{

    /**
     * doFinally leaves these dirs alone when it clears scratch dirs.
     */
    private List<String> injectDirOutputDirs = new ArrayList<>();
    /**
     * The output dir serves both as the scan root and as the place where the binder would be
     * rewritten.
     */
    public void injectDir(String inputDir, String outputDir) {
        System.out.println("====================== dir inputDir  = " + inputDir);
        System.out.println("====================== dir outputDir = " + outputDir);

        // Every directory input's output is spared, e.g. both Java and Kotlin class dirs.
        injectDirOutputDirs.add(outputDir);
        File inputDirFile = new File(inputDir);
        File outputDirFile = new File(outputDir);
        // 拷贝对应的文件夹
        try {
            FileUtils.copyDirectory(inputDirFile, outputDirFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Scans the copy, so doFinally rewrites the binder in the output and the input stays as
        // it was.
        findTarget(outputDirFile, outputDirFile);
    }

    /**
     * Unpacks the jar into a scratch dir next to the output jar, e.g. output /o/12.jar gives
     * /o/12/, and scans it; the scratch dir is kept only when something is found, so doFinally can
     * compile against it or repack it.
     */
    public void injectJar(File inputJarFile, File outputJarFile) {
        // 解压
        String inputDir = outputJarFile.getParentFile().getAbsolutePath() + File.separator +
                outputJarFile.getName().replace(".jar", File.separator);
        File inputDirFile = new File(inputDir);

        if (inputDirFile.exists()) {
            try {
                FileUtils.deleteDirectory(inputDirFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        inputDirFile.mkdirs();
        Utils.unzip(inputJarFile.getAbsolutePath(), inputDir);

        // 判断是否找到对应的注解
        boolean target = findTarget(inputDirFile, outputJarFile);

        // 如果里面没有对应的注解，则直接拷贝对应的文件
        if (!target) {
            try {
                FileUtils.copyFile(inputJarFile, outputJarFile);
                FileUtils.deleteDirectory(inputDirFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true when the dir holds an annotated class or the binder; outputFile is where the
     * binder would finally land, a dir for directory inputs and a jar for jar inputs.
     */
    private boolean findTarget(File inputDirFile, File outputFile) {
        // A pool with no parent and no system path, so lookups see only the classes in this input
        // dir.
        ClassPool pool = new ClassPool(null);

        String inputDir = inputDirFile.getAbsolutePath();
        boolean annoFindFlag = false;
        try {
            pool.appendClassPath(inputDir);
            List<File> allFiles = Utils.getAllFiles(inputDirFile);
            for (File inputFile : allFiles) {
                String className = getClassName(inputFile, inputDir);
                // Skips R and its inner classes, e.g. com.a.R and com.a.R$id.
                if (judgeIsRclass(className)) {
                    continue;
                }
                boolean flag = findAutoChipForCall(pool, className);
                if (flag) {
                    annoFindFlag = true;
                    // 将类添加到属性列表中
                    classList.add(className);
                    System.out.println("======================= className = " + className);

                    // Each dir is listed once, however many annotated classes it holds; doFinally
                    // puts these dirs on its class path so the inserted new expressions compile.
                    if (!pathList.contains(inputDir)) {
                        pathList.add(inputDir);
                    }
                }
            }
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked for every input, so if several inputs hold the binder, the last one scanned sets
        // objPath.
        boolean objFindFlag = findGetMultiJniApiBinder(pool, inputDir, outputFile.getAbsolutePath());

        // 返回是否找到
        return annoFindFlag | objFindFlag;
    }

    /**
     * Qualified names of annotated classes in scan order; each becomes one add call in the binder.
     */
    private ArrayList<String> classList = new ArrayList<>();
    /**
     * Dirs holding annotated classes, kept unique; any that are not directory-input outputs are
     * deleted by doFinally.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * Dir holding the binder class; it stays null until a scan finds the binder, and while null,
     * doFinally does nothing.
     */
    private String objPath = null;
    /**
     * Where the binder dir's content ends up: the output jar for a jar input, or the same output
     * dir for a directory input.
     */
    private String objIntoPath = null;
    private boolean findGetMultiJniApiBinder(ClassPool pool, String objPath, String objIntoPath) {
        boolean flag = findGetMultiJniApiBinder(pool);
        if (flag) {
            this.objPath = objPath;
            this.objIntoPath = objIntoPath;
        }
        return flag;
    }

    private boolean findAutoChipForCall(ClassPool pool, String className) {
        if (className.startsWith("butterknife")) {
            return false;
        }
        // A class that fails to load or read counts as unannotated and does not stop the scan.
        try {
            CtClass ctClass = pool.getCtClass(className);
            // Matches the annotation's qualified name in the class file, so the annotation type
            // need not be in this input, e.g. app classes marked with a library's annotation.
            return ctClass.hasAnnotation("com.ralvalor.multichip.anno.AutoChipForCall");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only presence matters: the lookup either finds the binder in this pool's dir or throws
     * NotFoundException, which leaves ctClass null.
     */
    private boolean findGetMultiJniApiBinder(ClassPool pool) {
        CtClass ctClass = null;
        try {
            ctClass = pool.getCtClass("com.ralvalor.multichip.GetMultiJniApiBinder");
        } catch (NotFoundException e) {
        }

        if (ctClass == null) {
            return false;
        }

        return true;
    }

    /**
     * With no binder found there is nothing to write into, so it returns at once, with no packing
     * or cleanup.
     */
    public void doFinally() {
        if (objPath == null) {
            return;
        }
        // A new pool of its own, so all collected dirs resolve together along with the system path
        // and no dir of an earlier build in the same daemon is read.
        ClassPool pool = new ClassPool(true);

        try {
            // The binder's own dir joins the class path so the binder resolves, and if it is a jar
            // scratch dir, it is deleted later like the others.
            if (!pathList.contains(objPath)) {
                pathList.add(objPath);
            }

            for (String path : pathList) {
                System.out.println("===================== doFinally path = " + path);
                pool.appendClassPath(path);
            }

            CtClass ctClass = pool.getCtClass("com.ralvalor.multichip.GetMultiJniApiBinder");
            // If the binder lacks this method, NotFoundException skips all rewriting, but the
            // packing and cleanup below still run.
            CtMethod ctMethod = ctClass.getDeclaredMethod("getChipForCallList");
            // 获取那个属性的名字
            CtField[] fields = ctClass.getDeclaredFields();

            // 获取注解类
            Class autoWriteListClass = getAutoWriteList(pool);
            if (autoWriteListClass != null) {

                // 等到拥有注解的属性的名字
                String fieldName = "";
                // The first field carrying AutoWriteList names the list; if none does, fieldName
                // stays empty.
                for (CtField field : fields) {
                    try {
                        Object annotation = field.getAnnotation(autoWriteListClass);
                        if (annotation != null) {
                            fieldName = field.getName();
                            break;
                        }

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // For field list and classes a.B and c.D, the text is list.clear(); list.add(new
                // a.B()); list.add(new c.D()); so the list is rebuilt on each call before the
                // method body runs.
                StringBuffer sb = new StringBuffer();
                sb.append(fieldName);
                sb.append(".clear();\r\n");
                // getChipForCallList 中插入的代码
                for (String className : classList) {
                    sb.append(fieldName);
                    sb.append(".add(new ");
                    sb.append(className);
                    sb.append("());\r\n");
                }

                ctMethod.insertBefore(sb.toString());

                // Overwrites the binder class in its dir: a directory input's output, or a jar's
                // scratch dir that is packed below.
                ctClass.writeFile(objPath);
                ctClass.detach();
            }

        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (CannotCompileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // objIntoPath is a file only for a jar input, whose output jar already exists; a directory
        // input's output is a dir and was overwritten in place.
        File objIntoPathFile = new File(objIntoPath);
        if (objIntoPathFile.isFile()) {
            // 将源文件夹中的文件压入到目标 jar 中
            writeToJar(objPath, objIntoPath);
        }

        // 删除多余的文件夹
        for (String path : pathList) {

            try {
                // Directory-input outputs are real build output and stay; only scratch dirs are
                // removed, after the packing above.
                if (injectDirOutputDirs.contains(path)) {
                    continue;
                }
                FileUtils.deleteDirectory(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Turns a file path under inputDir into a dotted class name, e.g. /out with /out/com/a/B.class
     * gives com/a/B.class and then com.a.B.
     */
    private String getClassName(File file, String inputDir) {
        String replace = file.getAbsolutePath().replace(inputDir, "");
        if (replace.startsWith(File.separator)) {
            replace = replace.substring(1);
        }
        String className = replace.replace(File.separator, ".");
        // Only the trailing suffix, so a package such as a.classic keeps its name.
        className = className.replaceAll("\\.class$", "");

        return className;
    }

    /**
     * A name without dots is checked whole, since lastIndexOf gives -1 and start becomes 0.
     */
    private boolean judgeIsRclass(String name) {
        int start = name.lastIndexOf(".") + 1;
        String endName = name.substring(start);
        if (endName.endsWith("R") || endName.startsWith("R$")) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the jar at objJarPath with the files under srcPath; it writes no manifest and no
     * directory entries.
     */
    private void writeToJar(String srcPath, String objJarPath) {
        File file = new File(objJarPath);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        File srcFile = new File(srcPath);
        try {
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(file));
            File[] files = srcFile.listFiles();
            writeToJar(files, jos, srcPath);
            jos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeToJar(File[] files, JarOutputStream jos, String parent) throws IOException{
        for (File file : files) {
            if (file.isDirectory()) {
                File[] subFiles = file.listFiles();
                writeToJar(subFiles, jos,parent);
            } else {
                writeSingleToJar(file, jos, parent);
            }
        }
    }

    private void writeSingleToJar(File file, JarOutputStream jos, String parent) throws IOException{
        JarEntry entry = getJarEntry(file, parent);
        jos.putNextEntry(entry);
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[1024*8];
        int len = 0;
        while ((len=fis.read(buffer)) > 0) {
            jos.write(buffer, 0, len);
        }
        fis.close();
    }

    /**
     * Entry names use forward slashes, as the jar format requires, e.g. /o/12/com/a/B.class under
     * /o/12 gives com/a/B.class.
     */
    private JarEntry getJarEntry(File file, String parent) {
        String replace = file.getAbsolutePath().replace(parent, "");
        if (replace.startsWith(File.separator)) {
            replace = replace.substring(1);
        }
        replace = replace.replace(File.separator, "/");
        JarEntry entry = new JarEntry(replace);
        return entry;
    }

    /**
     * field.getAnnotation needs a loaded Class, so the annotation type is first defined from the
     * pool; if that fails, it is loaded by name through the pool's class loader, and null results
     * when both fail.
     */
    private Class getAutoWriteList(ClassPool pool) {
        // 静态加载
        CtClass autoWriteListCtClass = null;
        try {
            autoWriteListCtClass = pool.getCtClass("com.ralvalor.multichip.anno.AutoWriteList");
            return pool.toClass(autoWriteListCtClass);
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (CannotCompileException e) {
            e.printStackTrace();
        }

        // 动态加载
        Class autoWriteListClass = null;
        try {
            autoWriteListClass = pool.getClassLoader().loadClass("com.ralvalor.multichip.anno.AutoWriteList");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return autoWriteListClass;
    }
}
