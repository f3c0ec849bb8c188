/*
 * Builds a tree of rule folders: each folder maps lowercased rule UUIDs to rules and keeps
 * subfolders keyed by their names. addSubfolder does not set the child's parent, so
 * setParentFolder must also be called for getParentFoldersUuid to walk upward.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * helper class for rules organized in folders
 */
public final class RuleFolder {
    private String name;
    private RuleFolder parentFolder;
    private Map<String, RuleFolder> children; //from uuid to folder
    private Map<String, Rule> contents; //from uuid to rule

    public RuleFolder(String name) {
        this.children = new HashMap<>();
        this.contents = new HashMap<>();
        this.name = name;
    }

    public void addRule(Rule rule) {
        this.contents.put(rule.getUuid().toLowerCase(), rule);
    }

    public void addSubfolder(RuleFolder folder) {
        // A second subfolder with the same name replaces the first.
        this.children.put(folder.name, folder);
    }

    public void setParentFolder(RuleFolder parentFolder) {
        this.parentFolder = parentFolder;
    }

    public Set<Rule> getContentsRecursively() {
        Set<Rule> allContents = new HashSet<>(contents.values());
        for (RuleFolder child: children.values()) {
            // Rules are collected into one set, so a rule reachable from several subfolders
            // appears once.
            allContents.addAll(child.getContentsRecursively());
        }
        return allContents;
    }

    public List<String> getParentFoldersUuid() {
        List<String> parentFoldersUuid = new ArrayList<>();
        RuleFolder folder = this;
        // Starts with this folder: for C under B under A the list is [C, B, A]. Parent links must
        // not loop, or this loop never ends.
        while (folder != null) {
            parentFoldersUuid.add(folder.name);
            folder = folder.parentFolder;
        }
        return parentFoldersUuid;
    }
}
