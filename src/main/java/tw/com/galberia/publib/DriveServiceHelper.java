/*
 * Runs Google Drive requests on one background thread and hands each back as a Task. queryFiles
 * lists files, and delAndCreateFile removes every file with a given name and then creates a fresh
 * one carrying a description.
 */
package tw.com.galberia.publib;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Google Drive 存取（在背景執行緒執行，回傳 Task）
 */
public class DriveServiceHelper
{
    /**
     * A single thread runs calls one at a time in call order, so the list, delete and create steps
     * of one call never interleave with another call.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService)
    {
        mDriveService = driveService;
    }

    /**
     * 列出此 app 可見的檔案（id、名稱、建立時間、是否在垃圾桶、描述）
     */
    public Task<FileList> queryFiles()
    {
        // Reads one page of at most 1000 entries, with only the listed fields filled in.
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setSpaces("drive")
                .setPageSize(1000)
                .setFields("files(id, name, createdTime, trashed, description)")
                .execute());
    }

    /**
     * 刪除所有同名檔案，再建立一個帶有此描述的新檔
     */
    public Task<File> delAndCreateFile(String name, String description)
    {
        return Tasks.call(mExecutor, () ->
        {
            FileList fileList = mDriveService.files().list()
                    .setSpaces("drive")
                    .setPageSize(1000)
                    .setFields("files(id, name)")
                    .execute();
            if (fileList.getFiles() != null)
            {
                for (File f : fileList.getFiles())
                {
                    // Compares exact names and deletes every match, not just the first.
                    if (name.equals(f.getName()))
                        mDriveService.files().delete(f.getId()).execute();
                }
            }
            File metadata = new File()
                    .setName(name)
                    .setDescription(description);
            // Creates a file with metadata only and no content, and asks for the same fields that
            // queryFiles lists.
            return mDriveService.files().create(metadata)
                    .setFields("id, name, createdTime, trashed, description")
                    .execute();
        });
    }
}
