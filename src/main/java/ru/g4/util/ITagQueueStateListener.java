package ru.g4.util;

/** Слушатель изменений состояния очереди тегов */
public interface ITagQueueStateListener {

    /**
     * Notifies that the tag queue is full. tagsQueueAvailable reports that space is free again.
     */
    void tagsQueueFull();

    void tagsQueueAvailable();
}
