package appserver.transaction;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Stands in for the application server's JTA transaction manager, which a deployment finds in the
 * server's naming service: local transactions, one per thread, that run their synchronizations
 * when they end. XA resources are not taken part in.
 */
public class LocalTransactionManager implements TransactionManager {
  private final ThreadLocal<LocalTransaction> current = new ThreadLocal<LocalTransaction>();

  /**
   * Only an active transaction blocks begin here, so one marked for rollback is silently replaced;
   * a JTA manager without nested transactions throws NotSupportedException whenever the thread
   * already has a transaction.
   */
  @Override
  public void begin() throws NotSupportedException {
    LocalTransaction transaction = current.get();
    if (transaction != null && transaction.status == Status.STATUS_ACTIVE) {
      throw new NotSupportedException("A transaction is already active on this thread");
    }
    current.set(new LocalTransaction());
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
    try {
      required().commit();
    } finally {
      current.remove();
    }
  }

  @Override
  public void rollback() throws SystemException {
    try {
      required().rollback();
    } finally {
      current.remove();
    }
  }

  @Override
  public int getStatus() {
    LocalTransaction transaction = current.get();
    return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.status;
  }

  @Override
  public Transaction getTransaction() {
    return current.get();
  }

  /**
   * Unlike JTA, which throws IllegalStateException when the thread already has a transaction, this
   * stub replaces it.
   */
  @Override
  public void resume(Transaction transaction) throws InvalidTransactionException {
    if (transaction != null && !(transaction instanceof LocalTransaction)) {
      throw new InvalidTransactionException("Not a transaction of this manager");
    }
    current.set((LocalTransaction) transaction);
  }

  @Override
  public void setRollbackOnly() throws SystemException {
    required().setRollbackOnly();
  }

  /**
   * The timeout is ignored here; in JTA it applies to transactions begun afterwards.
   */
  @Override
  public void setTransactionTimeout(int seconds) {
  }

  @Override
  public Transaction suspend() {
    LocalTransaction transaction = current.get();
    current.remove();
    return transaction;
  }

  private LocalTransaction required() throws SystemException {
    LocalTransaction transaction = current.get();
    if (transaction == null) {
      throw new IllegalStateException("No transaction is active on this thread");
    }
    return transaction;
  }

  private static final class LocalTransaction implements Transaction {
    private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();
    private int status = Status.STATUS_ACTIVE;

    @Override
    public void commit() throws RollbackException, SystemException {
      if (status == Status.STATUS_MARKED_ROLLBACK) {
        rollback();
        throw new RollbackException("The transaction was marked for rollback");
      }
      for (Synchronization synchronization : synchronizations) {
        synchronization.beforeCompletion();
      }
      status = Status.STATUS_COMMITTED;
      afterCompletion();
    }

    @Override
    public void rollback() {
      status = Status.STATUS_ROLLEDBACK;
      afterCompletion();
    }

    private void afterCompletion() {
      for (Synchronization synchronization : synchronizations) {
        synchronization.afterCompletion(status);
      }
    }

    @Override
    public boolean delistResource(XAResource resource, int flag) throws SystemException {
      throw new SystemException("XA resources are not taken part in");
    }

    @Override
    public boolean enlistResource(XAResource resource) throws SystemException {
      throw new SystemException("XA resources are not taken part in");
    }

    @Override
    public int getStatus() {
      return status;
    }

    /**
     * This stub accepts a synchronization in any status, whereas JTA rejects registration once the
     * transaction is marked for rollback or no longer active.
     */
    @Override
    public void registerSynchronization(Synchronization synchronization) {
      synchronizations.add(synchronization);
    }

    @Override
    public void setRollbackOnly() {
      status = Status.STATUS_MARKED_ROLLBACK;
    }
  }
}
