package it.galvezo.easysetup.lib;

/**
 * An entry of the file/folder picker: a file, a folder or a storage volume. For a storage volume
 * the name is the volume's root path and the label the text shown for it.
 */
public class FileFolder {

    public enum Type {
        FOLDER,
        FILE,
        STORAGE_INTERNAL,
        STORAGE_EXTERNAL
    }

    private final String name;
    private final String label;
    private final Type type;

    /**
     * The label is the name itself.
     */
    public FileFolder(String name, Type type) {
        this(name, name, type);
    }

    public FileFolder(String name, String label, Type type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Type getType() {
        return type;
    }

    public boolean isFile() {
        return type == Type.FILE;
    }

    public boolean isFolder() {
        return type == Type.FOLDER;
    }

    public boolean isStorage() {
        return type == Type.STORAGE_INTERNAL || type == Type.STORAGE_EXTERNAL;
    }
}
