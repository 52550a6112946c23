package activity

/** The Service the SDK configuration carries, as the configuration and the modules name it. */
typealias ActivityProvider = app.service.Service
