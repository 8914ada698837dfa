/*
 * Gives every implementing class the same static lock, so their database work can be serialized on
 * one object.
 */
package bank.data.db;

/**
 * 数据库访问类共用的锁
 */
public interface DbAccess {
    Object LOCK = new Object();
}
