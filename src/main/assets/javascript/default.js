// The map viewer's JavaScript UI entry point. The engine runs it; its UI scripts ship with the engine.
