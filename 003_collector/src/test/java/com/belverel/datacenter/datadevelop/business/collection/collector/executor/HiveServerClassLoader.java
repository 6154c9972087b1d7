/*
 * Serves as the JVM's system class loader in the HiveServer2 child process. It loads classes from
 * the jar list in the hive.node.classpath property, asking the JVM-supplied parent first, as
 * URLClassLoader does.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 测试：HiveServer2 进程的系统类加载器（-Djava.system.class.loader）。Hive 3.1 把加载它的类加载器强转为 URLClassLoader，
 * Java 9 起应用类加载器已不是，故由本类从系统属性 hive.node.classpath 所列的 jar 加载 Hive 的类
 */
public class HiveServerClassLoader extends URLClassLoader {

    /**
     * The JVM calls this one-argument constructor with the default system loader as parent.
     */
    public HiveServerClassLoader(ClassLoader parent) throws MalformedURLException {
        super(urls(System.getProperty("hive.node.classpath")), parent);
    }

    private static URL[] urls(String classpath) throws MalformedURLException {
        // Splits on the platform path separator; the property must be set, since split on null
        // throws NullPointerException.
        String[] files = classpath.split(File.pathSeparator);
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = new File(files[i]).toURI().toURL();
        }
        return urls;
    }
}
