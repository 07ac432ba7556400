/*
 * Runs the transfer service end to end against the local SFTP, FTP and FTPS servers: folder
 * uploads and downloads, drops onto a table row, answered input dialogs, stopped transfers and
 * connection tests. Each test builds a fresh E4 context with connect, starts transfers through
 * FTPFileTransferService, then polls the queue's jobs with awaitJobs until every one has ended
 * before reading files from disk. The servers, temporary folders and SWT display are created once
 * and shared by all tests.
 */
package com.calvetro.ftp.rcp.userservice;

import static com.calvetro.commons.ftpservice.TransferStatus.CANCELING;
import static com.calvetro.commons.ftpservice.TransferStatus.FINISHED;
import static com.calvetro.commons.ftpservice.TransferStatus.STOPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvetro.commons.ftpservice.FileTransferJob;
import com.calvetro.commons.ftpservice.FtpFileTransfer;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.ftpservice.TransferType;
import com.calvetro.commons.viewers.IFileBrowser;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.vfs2.FileObject;
import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferServiceTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared across tests, so files one test writes into the servers' home stay for the rest.
	 */
	static TestServers servers;
	static Display display;
	/**
	 * Replaced by each call to connect.
	 */
	IEclipseContext context;
	FTPQueueImpl queue;
	FTPFileTransferService service;

	@BeforeClass
	public static void start() throws Exception {
		servers = new TestServers(tmp.newFolder("home").toPath());
		display = new Display();
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
		display.dispose();
	}

	/** Makes the services as the program does, then logs in to the server of that scheme. */
	void connect(String scheme) {
		context = EclipseContextFactory.create();
		context.set("activeShell", new Shell(display));
		// The manager is set before the queue is made, because the queue gets it injected.
		context.set(IFTPManager.class, ContextInjectionFactory.make(FTPManagerImpl.class, context));
		queue = ContextInjectionFactory.make(FTPQueueImpl.class, context);
		context.set(IFTPQueue.class, queue);
		service = ContextInjectionFactory.make(FTPFileTransferService.class, context);
		// Published last; FTPManagerImpl receives it through its injected setter, as it does when
		// the program publishes a login.
		context.set("ACTIVE_LOGIN", servers.login(scheme));
	}

	List<FileTransferJob> awaitJobs() throws InterruptedException {
		EnumSet<TransferStatus> ended = EnumSet.of(FINISHED, TransferStatus.ERROR, STOPED);
		// Polls every 100 ms, at most 600 times (about a minute), until no job is outside
		// FINISHED, ERROR and STOPED; on timeout the jobs are returned as they stand.
		for (int i = 0; i < 600 && queue.getJobs().stream().anyMatch(job -> !ended.contains(job.getStatus())); i++) {
			Thread.sleep(100);
		}
		return queue.getJobs();
	}

	/** A folder holding a binary file and a subfolder with a text file. */
	static Path tree(Path folder) throws Exception {
		byte[] data = new byte[300000];
		// A fixed seed gives the same 300000 bytes each run, the size the stop test passes to
		// FtpFileTransferImpl.
		new Random(7).nextBytes(data);
		Files.createDirectories(folder.resolve("sub"));
		Files.write(folder.resolve("data.bin"), data);
		Files.writeString(folder.resolve("sub/note.txt"), "note");
		return folder;
	}

	/**
	 * Only data.bin's bytes and note.txt's text are compared; extra files in actual go unnoticed.
	 */
	static void assertSameTree(Path expected, Path actual) throws Exception {
		assertArrayEquals(Files.readAllBytes(expected.resolve("data.bin")), Files.readAllBytes(actual.resolve("data.bin")));
		assertEquals("note", Files.readString(actual.resolve("sub/note.txt")));
	}

	@Test
	public void uploadsFolderTreeOverSftp() throws Exception {
		connect("sftp");
		Path source = tree(tmp.newFolder("up").toPath());
		// On the chrooted SFTP server "/" is the home, so the folder lands at servers.home/up.
		service.uploadFiles(List.of(source.toString()), "/");
		FileTransferJob job = awaitJobs().get(0);
		assertEquals(FINISHED, job.getStatus());
		// Two file transfers, data.bin and sub/note.txt; the folders themselves are not counted.
		assertEquals(2, job.getJobFiles().size());
		for (FtpFileTransfer file : job.getJobFiles()) {
			assertEquals(FINISHED, file.getStatus());
			// Each file's transferred total must equal its source size.
			assertEquals(((FtpFileTransferImpl) file).source.getContent().getSize(), file.getTransferedBytes());
		}
		assertSameTree(source, servers.home.resolve("up"));
	}

	@Test
	public void downloadsFolderIntoExistingFolderAndFileToNewPathOverFtp() throws Exception {
		connect("ftp");
		// Written straight into the served home, so the FTP server sees it at /down.
		Path remote = tree(servers.home.resolve("down"));
		Path local = tmp.newFolder("local").toPath();
		// A folder goes into the existing local folder under its own name, while downloadFile
		// below takes the full target path.
		service.downloadFiles(List.of("/down"), local.toString());
		service.downloadFile("/down/data.bin", local.resolve("copy.bin").toString());
		assertTrue(awaitJobs().stream().allMatch(job -> job.getStatus() == FINISHED));
		assertSameTree(remote, local.resolve("down"));
		assertArrayEquals(Files.readAllBytes(remote.resolve("data.bin")), Files.readAllBytes(local.resolve("copy.bin")));
	}

	@Test
	public void downloadWithoutTargetGoesToFileBrowserPathOverFtps() throws Exception {
		connect("ftps");
		tree(servers.home.resolve("browsed"));
		Path selected = tmp.newFolder("selected").toPath();
		// Reports selected as the browser's path; downloadFiles with a null target must put
		// note.txt there.
		context.set(IFileBrowser.class, new IFileBrowser() {
			public boolean isInitialized() {
				return true;
			}

			public String getSelectedPath() {
				return selected.toString();
			}
		});
		service.downloadFiles(List.of("/browsed/sub/note.txt"), null);
		assertEquals(FINISHED, awaitJobs().get(0).getStatus());
		assertEquals("note", Files.readString(selected.resolve("note.txt")));
	}

	@Test
	public void dropUploadsIntoTheRowsRemoteFolder() throws Exception {
		connect("sftp");
		Path file = tree(tmp.newFolder("drop").toPath()).resolve("data.bin");
		Table table = new Table((Shell) context.get("activeShell"), SWT.NONE);
		TableItem row = new TableItem(table, SWT.NONE);
		// The row's data is the remote folder the drop must upload into.
		row.setData(context.get(IFTPManager.class).resolveRemoteFile("/dropped"));
		service.customDropCapability(table);
		// DropTarget listeners expect a DNDEvent, which has no public constructor, so reflection
		// creates one to carry the row and file names.
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event drop = (Event) dndEvent.newInstance();
		drop.item = row;
		// A file drop delivers an array of local paths.
		drop.data = new String[] { file.toString() };
		((DropTarget) table.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, drop);
		assertEquals(FINISHED, awaitJobs().get(0).getStatus());
		assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(servers.home.resolve("dropped/data.bin")));
	}

	/** Answers the input dialog titled so, once it is open. */
	static void answer(String title, String value) {
		// answer is called before the service opens its dialog; the timer runs inside the dialog's
		// event loop and reschedules itself until a shell with this title appears.
		display.timerExec(100, () -> {
			for (Shell shell : display.getShells()) {
				if (title.equals(shell.getText())) {
					// The first Text found gets the value, then the OK button among the first
					// button's siblings is pressed.
					find(shell, Text.class).setText(value);
					for (Control child : ((Composite) find(shell, Button.class).getParent()).getChildren()) {
						if ("OK".equals(((Button) child).getText())) {
							child.notifyListeners(SWT.Selection, new Event());
						}
					}
					return;
				}
			}
			answer(title, value);
		});
	}

	/**
	 * Depth first: a matching child wins over anything inside it; null means no match in the whole
	 * tree.
	 */
	static <T> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Composite ? find((Composite) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void promptedUploadAndDownloadStripBracketsFromTheTarget() throws Exception {
		connect("ftp");
		Path file = tree(tmp.newFolder("prompt").toPath()).resolve("sub/note.txt");
		answer("Select Files to Upload", file.toString());
		service.uploadFilesTo("/prompted");
		awaitJobs();
		// The answer "got [it] (1)" is expected to arrive as got_it_1 in the process's working
		// directory, which is why it is deleted afterwards.
		Path target = Path.of("got_it_1").toAbsolutePath();
		try {
			answer("Download", "got [it] (1)");
			service.downloadFilesFrom("/prompted/note.txt");
			assertTrue(awaitJobs().stream().allMatch(job -> job.getStatus() == FINISHED));
			assertEquals("note", Files.readString(target));
		} finally {
			Files.deleteIfExists(target);
		}
	}

	@Test
	public void stoppingEndsStopedAndAMissingSourceEndsInError() throws Exception {
		connect("sftp");
		Path source = tree(tmp.newFolder("stop").toPath());
		// A queue that ignores added jobs, so each job below runs only when called directly on
		// this thread.
		FTPQueueImpl idle = new FTPQueueImpl() {
			@Override
			public void addJob(FileTransferJob job) {
			}
		};
		// Set by hand because this queue is not made by injection.
		idle.ftpManager = context.get(IFTPManager.class);
		FileTransferJobImpl job = new FileTransferJobImpl(idle, source.toString(), "/", TransferType.UPLOAD);
		// Stopped before it runs, the job must end STOPED without collecting any files.
		job.changeStatus(CANCELING);
		job.handleTransferJob();
		assertEquals(STOPED, job.getStatus());
		assertTrue(job.getJobFiles().isEmpty());

		// Downloading a remote path that does not exist must end in ERROR, also with no files.
		FileTransferJobImpl missing = new FileTransferJobImpl(idle, "/missing", source.toString(), TransferType.DOWNLOAD);
		missing.handleTransferJob();
		assertTrue(missing.getJobFiles().isEmpty());
		assertEquals(TransferStatus.ERROR, missing.getStatus());

		FileObject data = (FileObject) idle.ftpManager.resolveLocalFile(source.resolve("data.bin").toString()).getFileObject();
		FileObject remote = (FileObject) idle.ftpManager.resolveRemoteFile("/stopped.bin").getFileObject();
		// A direct copy whose listener stops the transfer at its first progress report, so the
		// copy ends from inside the stream callback.
		FtpFileTransferImpl copying = new FtpFileTransferImpl(data, remote, 300000, TransferType.UPLOAD, job);
		copying.progressMonitor = new FileTransferListener() {
			@Override
			public void bytesTransferred(long total, int bytes, long size) {
				copying.stop();
				super.bytesTransferred(total, bytes, size);
			}
		};
		// A listener made by hand must be tied to its transfer before the copy starts.
		copying.progressMonitor.fileTransferJob = copying;
		copying.startTransfer();
		assertEquals(STOPED, copying.getStatus());

		FtpFileTransferImpl waiting = new FtpFileTransferImpl(data, remote, 300000, TransferType.UPLOAD, job);
		// Stopped before its turn, it must end STOPED without starting; polled at most 100 times
		// every 50 ms.
		waiting.stop();
		queue.addJob(waiting);
		for (int i = 0; i < 100 && waiting.getStatus() != STOPED; i++) {
			Thread.sleep(50);
		}
		assertEquals(STOPED, waiting.getStatus());
	}

	@Test
	public void refusedLoginChrootAndWorkingDirectory() throws Exception {
		connect("sftp");
		IFTPManager manager = context.get(IFTPManager.class);
		int port = servers.sftp.getPort();
		// A wrong password must return false rather than throw.
		assertFalse(manager.testConnection("sftp", "alice", "wrong", "127.0.0.1", port));
		assertTrue(manager.testConnection("sftp", "alice", "secret", "127.0.0.1", port));
		// The virtual file system shows home as "/", so the root and home listings match.
		assertTrue(manager.isChRooted());
		assertEquals("/", manager.getWorkingDirectory().getPath());
		// Later logins see the real file system, where root and home differ.
		servers.sftp.setFileSystemFactory(NativeFileSystemFactory.INSTANCE);
		try {
			assertTrue(manager.testConnection("sftp", "alice", "secret", "127.0.0.1", port));
			assertFalse(manager.isChRooted());
			// Not chrooted, so the working directory is the home path from TestServers.login.
			assertEquals("/home/alice", manager.getWorkingDirectory().getPath());
		} finally {
			// Restored so later tests again see home as the root.
			servers.sftp.setFileSystemFactory(new VirtualFileSystemFactory(servers.home));
		}
	}
}
