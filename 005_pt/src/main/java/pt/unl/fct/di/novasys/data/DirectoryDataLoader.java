package pt.unl.fct.di.novasys.data;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.orekit.data.DataContext;
import org.orekit.data.DataProvidersManager;
import org.orekit.data.DirectoryCrawler;

/**
 * Adds a directory as a data source to Orekit's default data context.
 */
public class DirectoryDataLoader implements IDataLoader {

    /**
     * Directories already registered. The provider list is shared by all threads (the simulations
     * build their propagators in parallel), so each directory is added to it only once.
     */
    private static final Set<File> REGISTERED = new HashSet<>();

    private final String filePath;

    public DirectoryDataLoader(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void loadData() {
        File data = new File(filePath);

        // A missing path, or a path to a plain file, ends the whole process with status 1 instead
        // of throwing.
        if (!data.exists() || !data.isDirectory()) {
            System.err.println("Error: The specified geophysical data path is invalid or does not exist: " + filePath);
            System.exit(1);
        }
        DataProvidersManager manager = DataContext.getDefault().getDataProvidersManager();

        // The directory is only registered here. Files are read later, when Orekit needs data.
        synchronized (REGISTERED) {
            if (REGISTERED.add(data.getAbsoluteFile()))
                manager.addProvider(new DirectoryCrawler(data));
        }
    }

    @Override
    public String toString() {
        return "DirectoryDataLoader{" +
                "filePath='" + filePath + '\'' +
                '}';
    }
}
