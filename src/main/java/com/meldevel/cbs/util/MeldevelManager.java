package com.meldevel.cbs.util;

import com.meldevel.cbs.sms.MessageQueueEx;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telrofen.thread.ManageableThread;
import telrofen.thread.ThreadManager;
import telrofen.util.AppException;

/**
 * The program's start: runs the threads that a settings file names, and keeps the variables
 * that they share, such as the submit queue "QueueSubmit".
 */
public class MeldevelManager {

    private final Map<Object, Object> mapCommonVariable = new ConcurrentHashMap<>();
    private final ThreadManager threadManager = new ThreadManager(this);

    public MeldevelManager() {
        mapCommonVariable.put("QueueSubmit", new MessageQueueEx());
    }

    public Object getCommonVariable(Object key) {
        return mapCommonVariable.get(key);
    }

    /**
     * Settings lines are "name = value". The lines before the first "[thread name]" section are
     * given to every thread; each section creates a thread of the class on its "Class" line and
     * gives it the section's other lines as parameters.
     */
    public void start(List<String> settings) throws Exception {
        Map<String, List<String[]>> sections = new LinkedHashMap<>();
        List<String[]> entries = new ArrayList<>();
        sections.put("", entries);
        for (String line : settings) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                entries = new ArrayList<>();
                sections.put(line.substring(1, line.length() - 1).trim(), entries);
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                int separator = line.indexOf('=');
                if (separator < 0) {
                    throw new AppException("MELDEVEL-00004", "MeldevelManager.start", line);
                }
                entries.add(new String[]{line.substring(0, separator).trim(), line.substring(separator + 1).trim()});
            }
        }
        List<String[]> shared = sections.remove("");
        for (Map.Entry<String, List<String[]>> section : sections.entrySet()) {
            List<String[]> parameters = new ArrayList<>(shared);
            parameters.addAll(section.getValue());
            String className = parameters.stream().filter(p -> p[0].equals("Class")).map(p -> p[1]).findFirst()
                    .orElseThrow(() -> new AppException("MELDEVEL-00005", "MeldevelManager.start", section.getKey() + ".Class"));
            ManageableThread thread = (ManageableThread) Class.forName(className).getDeclaredConstructor().newInstance();
            thread.setName(section.getKey());
            for (String[] parameter : parameters) {
                thread.setParameter(parameter[0], parameter[1]);
            }
            threadManager.startThread(thread);
        }
    }

    /**
     * Asks every thread to stop and waits until all have ended.
     */
    public void stop() {
        try {
            threadManager.stopAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: MeldevelManager <settings file>");
            System.exit(1);
        }
        MeldevelManager manager = new MeldevelManager();
        Runtime.getRuntime().addShutdownHook(new Thread(manager::stop));
        manager.start(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8));
    }
}
