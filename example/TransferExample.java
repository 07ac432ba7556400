import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.ftpservice.FileTransferJob;
import com.calvetro.commons.ftpservice.FtpFileTransfer;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.model.RemoteServerInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.ftp.rcp.userservice.FTPFileTransferService;
import com.calvetro.ftp.rcp.userservice.FTPManagerImpl;
import com.calvetro.ftp.rcp.userservice.FTPQueueImpl;
import com.calvetro.ftp.rcp.userservice.FtpFileTransferImpl;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Uploads a local folder into the remote home and downloads it back into a new local folder, the
 * way a part of the program calls the transfer service.
 *
 * Arguments: scheme host port user password remote-home local-folder new-local-folder
 */
public class TransferExample {

	public static void main(String[] args) throws Exception {
		// What the workbench gives: a context with a display and the active shell.
		IEclipseContext context = EclipseContextFactory.create();
		context.set("activeShell", new Shell(new Display()));
		// The services, made as E4LifeCycle makes them.
		IFTPManager manager = ContextInjectionFactory.make(FTPManagerImpl.class, context);
		context.set(IFTPManager.class, manager);
		FTPQueueImpl queue = ContextInjectionFactory.make(FTPQueueImpl.class, context);
		context.set(IFTPQueue.class, queue);
		IFileTransferService service = ContextInjectionFactory.make(FTPFileTransferService.class, context);

		// What the users service does after a login: the login is tested, then published.
		RemoteServerInfo server = new RemoteServerInfo(args[1], args[1]);
		server.setScheme(args[0]);
		server.setFtpPort(Integer.parseInt(args[2]));
		server.setUserHomePath(args[5]);
		if (!manager.testConnection(args[0], args[3], args[4], args[1], server.getFtpPort())) {
			System.out.println("Cannot connect to " + args[1]);
			System.exit(1);
		}
		context.set("ACTIVE_LOGIN", new UserLoginInfo(args[3], args[4], null, server));

		String home = manager.getWorkingDirectory().getPath();
		service.uploadFiles(List.of(args[6]), home);
		boolean finished = report(queue);
		service.downloadFiles(List.of(home + "/" + new File(args[6]).getName()), args[7]);
		finished &= report(queue);
		System.exit(finished ? 0 : 1);
	}

	/** Waits, ten minutes at most, for the queue's last job to end and prints each file's final status and size. */
	static boolean report(FTPQueueImpl queue) throws InterruptedException {
		FileTransferJob job = queue.getJobs().get(queue.getJobs().size() - 1);
		EnumSet<TransferStatus> ended = EnumSet.of(TransferStatus.FINISHED, TransferStatus.ERROR, TransferStatus.STOPED);
		for (int i = 0; i < 3000 && !ended.contains(job.getStatus()); i++) {
			Thread.sleep(200);
		}
		for (FtpFileTransfer file : job.getJobFiles()) {
			System.out.println(file.getStatus() + " " + file.getTransferedBytes() + " bytes "
					+ ((FtpFileTransferImpl) file).getDestinationPath());
		}
		System.out.println("job " + job.getStatus());
		return job.getStatus() == TransferStatus.FINISHED;
	}
}
