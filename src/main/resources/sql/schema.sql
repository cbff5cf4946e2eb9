-- Schema of the persistence unit LifeEremitaJPA (PostgreSQL), with the rows the program needs to start.
-- Loaded by scripts/setup-db.sh into an empty database.

CREATE SEQUENCE seq_monitoraggio_specie START 1 INCREMENT 1;
CREATE SEQUENCE seq_monitoraggio_habitat START 1 INCREMENT 1;
CREATE SEQUENCE seq_segnalazione START 1 INCREMENT 1;
CREATE SEQUENCE seq_segnal_altre_specie START 1 INCREMENT 1;
CREATE SEQUENCE seq_documento START 1 INCREMENT 1;
CREATE SEQUENCE seq_intervento START 1 INCREMENT 1;
CREATE SEQUENCE seq_metadato_habitat START 1 INCREMENT 1;
CREATE SEQUENCE seq_valore_metadato START 1 INCREMENT 1;

CREATE TABLE main_permesso (id varchar PRIMARY KEY);
CREATE TABLE main_ruolo (id varchar PRIMARY KEY, nome_esteso varchar);
CREATE TABLE main_ruolo_permesso (
    ruolo varchar NOT NULL REFERENCES main_ruolo(id),
    permesso varchar NOT NULL REFERENCES main_permesso(id),
    PRIMARY KEY (ruolo, permesso));
CREATE TABLE main_utente (
    id varchar PRIMARY KEY, nome varchar, cognome varchar, email varchar,
    ruolo varchar REFERENCES main_ruolo(id), scadenza_account date);
CREATE TABLE main_config (id varchar PRIMARY KEY, valore varchar);
CREATE TABLE main_metadato (id varchar PRIMARY KEY, descrizione varchar);
CREATE TABLE main_valore_metadato (
    id bigint PRIMARY KEY, tipo_entita varchar, id_entita bigint,
    metadato varchar REFERENCES main_metadato(id), valore varchar);
CREATE TABLE main_dati_binari (id varchar PRIMARY KEY, dati bytea, anteprima bytea);

CREATE TABLE n2000_taxon_tassonomia (
    id bigint PRIMARY KEY, autore varchar, classe varchar, denominazione_completa_taxon varchar,
    denominazione_taxon varchar, denominazione_taxon_buono varchar, famiglia varchar, genere varchar,
    nome_italiano varchar, non_taxon varchar, note varchar, ordine varchar, sinonimo_accettato varchar,
    sottospecie varchar, specie varchar, taxgroup varchar, taxon_buono varchar, phylumdivisione varchar,
    referenza_tassomica integer);
CREATE TABLE eremita_specie_progetto (id bigint PRIMARY KEY, id_specie bigint REFERENCES n2000_taxon_tassonomia(id));
CREATE TABLE eremita_siti_n2000 (id varchar PRIMARY KEY, tipo varchar, nome varchar);
CREATE TABLE eremita_condizioni_meteo (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_limpidezza (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_stadio_sviluppo (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_tipologia_monitoraggio (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_habitat_specie (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_tipo_marcatura (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_tipo_reperto (id varchar PRIMARY KEY, etichetta varchar);
CREATE TABLE eremita_marcatura (id bigint PRIMARY KEY);

CREATE TABLE eremita_documento (
    id bigint PRIMARY KEY, uuid varchar UNIQUE, nome_file varchar, descrizione varchar, id_interno varchar,
    formato varchar, entita varchar, id_entita bigint, in_elenco varchar,
    utente_creazione varchar REFERENCES main_utente(id), utente_modifica varchar REFERENCES main_utente(id),
    data_creazione timestamp, data_modifica timestamp);

CREATE TABLE eremita_monitoraggio_specie (
    id bigint PRIMARY KEY, validato varchar, id_specie bigint REFERENCES n2000_taxon_tassonomia(id),
    id_scheda varchar, rilevatori varchar, id_sito varchar REFERENCES eremita_siti_n2000(id),
    coordinata_x numeric, coordinata_y numeric, provincia varchar, comune varchar, localita varchar,
    ts_inizio_rilievo timestamp, ts_fine_rilievo timestamp, transetto varchar, lunghezza_transetto numeric,
    numero_punti numeric, id_meteo_inizio varchar REFERENCES eremita_condizioni_meteo(id),
    id_meteo_fine varchar REFERENCES eremita_condizioni_meteo(id), temperatura_aria numeric, vento varchar,
    ur numeric, id_tipologia_monitoraggio varchar REFERENCES eremita_tipologia_monitoraggio(id), note varchar,
    ente varchar, minacce varchar(256), profondita_min_acqua numeric, profondita_max_acqua numeric,
    id_limpidezza varchar REFERENCES eremita_limpidezza(id), visibilita_acqua numeric,
    temp_acqua_inizio_transetto numeric, temp_acqua_fine_transetto numeric, ph numeric, conducibilita numeric,
    durezza numeric,
    utente_creazione varchar REFERENCES main_utente(id), utente_modifica varchar REFERENCES main_utente(id),
    data_creazione timestamp, data_modifica timestamp);
CREATE TABLE eremita_monit_specie_doc (
    monitoraggio_specie bigint NOT NULL REFERENCES eremita_monitoraggio_specie(id),
    documento bigint NOT NULL REFERENCES eremita_documento(id));

CREATE TABLE eremita_segnalazione (
    id bigint PRIMARY KEY, id_monitoraggio_specie bigint REFERENCES eremita_monitoraggio_specie(id),
    coordinata_x numeric, coordinata_y numeric, id_habitat varchar, esemplari_m integer, esemplari_f integer,
    esemplari_mf integer, id_stadio_sviluppo varchar REFERENCES eremita_stadio_sviluppo(id),
    id_marcatura varchar, id_ricattura varchar, note varchar,
    utente_creazione varchar REFERENCES main_utente(id), utente_modifica varchar REFERENCES main_utente(id),
    data_creazione timestamp, data_modifica timestamp);
CREATE TABLE eremita_segnal_altre_specie (
    id bigint PRIMARY KEY, id_monitoraggio_specie bigint REFERENCES eremita_monitoraggio_specie(id),
    id_specie bigint REFERENCES n2000_taxon_tassonomia(id), note varchar,
    utente_creazione varchar REFERENCES main_utente(id), utente_modifica varchar REFERENCES main_utente(id),
    data_creazione timestamp, data_modifica timestamp);

CREATE TABLE eremita_monitoraggio_habitat (
    id bigint PRIMARY KEY, validato varchar, id_scheda varchar, id_specie bigint REFERENCES n2000_taxon_tassonomia(id),
    ente varchar, id_sito varchar REFERENCES eremita_siti_n2000(id), rilevatori varchar,
    id_tipologia_monitoraggio varchar REFERENCES eremita_tipologia_monitoraggio(id), transetto varchar,
    lunghezza_transetto numeric, comune varchar, localita varchar, ts_inizio_rilievo timestamp,
    ts_fine_rilievo timestamp, coordinata_x numeric, coordinata_y numeric,
    utente_creazione varchar REFERENCES main_utente(id), utente_modifica varchar REFERENCES main_utente(id),
    data_creazione timestamp, data_modifica timestamp);
CREATE TABLE eremita_metadato_habitat (
    id bigint PRIMARY KEY, id_habitat bigint REFERENCES eremita_monitoraggio_habitat(id),
    id_metadato varchar REFERENCES main_metadato(id), valore varchar);
CREATE TABLE eremita_monit_habitat_doc (
    monitoraggio_habitat bigint NOT NULL REFERENCES eremita_monitoraggio_habitat(id),
    documento bigint NOT NULL REFERENCES eremita_documento(id));

CREATE TABLE eremita_intervento (
    id bigint PRIMARY KEY, id_scheda varchar, id_specie bigint REFERENCES n2000_taxon_tassonomia(id),
    id_sito varchar REFERENCES eremita_siti_n2000(id), ente varchar, rilevatori varchar, transetto varchar, info varchar,
    utente_creazione varchar REFERENCES main_utente(id), utente_modifica varchar REFERENCES main_utente(id),
    data_creazione timestamp, data_modifica timestamp);
CREATE TABLE eremita_intervento_doc (
    intervento bigint NOT NULL REFERENCES eremita_intervento(id),
    documento bigint NOT NULL REFERENCES eremita_documento(id));

-- Settings: AMBIENTE = SVILUPPO turns the sign-in filter off; UTENTI_OSPITI = true registers unknown users as guests
INSERT INTO main_config (id, valore) VALUES ('AMBIENTE', 'PRODUZIONE'), ('UTENTI_OSPITI', 'true');

-- Permissions are PERMESSO_TUTTO or PERMESSO_<WRITE|INSERT|READ|READ_OWN|WRITE_OWN|READVALIDATI>_<ENTITY>
INSERT INTO main_permesso (id) VALUES ('PERMESSO_TUTTO'),
    ('PERMESSO_READVALIDATI_MONITORAGGIOSPECIE'), ('PERMESSO_READVALIDATI_MONITORAGGIOHABITAT'),
    ('PERMESSO_READ_OWN_MONITORAGGIOSPECIE'), ('PERMESSO_WRITE_OWN_MONITORAGGIOSPECIE'),
    ('PERMESSO_READ_OWN_MONITORAGGIOHABITAT'), ('PERMESSO_WRITE_OWN_MONITORAGGIOHABITAT'),
    ('PERMESSO_READ_OWN_INTERVENTO'), ('PERMESSO_WRITE_OWN_INTERVENTO'),
    ('PERMESSO_READ_OWN_DOCUMENTO'), ('PERMESSO_WRITE_OWN_DOCUMENTO'),
    ('PERMESSO_WRITE_OWN_SEGNALAZIONE'), ('PERMESSO_WRITE_OWN_SEGNALAZIONEALTRESPECIE');
INSERT INTO main_ruolo (id, nome_esteso) VALUES ('RUOLO_AMMINISTRATORE', 'Amministratore'),
    ('RUOLO_RILEVATORE', 'Rilevatore'), ('RUOLO_OSPITE', 'Ospite');
INSERT INTO main_ruolo_permesso (ruolo, permesso) VALUES ('RUOLO_AMMINISTRATORE', 'PERMESSO_TUTTO'),
    ('RUOLO_OSPITE', 'PERMESSO_READVALIDATI_MONITORAGGIOSPECIE'), ('RUOLO_OSPITE', 'PERMESSO_READVALIDATI_MONITORAGGIOHABITAT');
INSERT INTO main_ruolo_permesso (ruolo, permesso) SELECT 'RUOLO_RILEVATORE', id FROM main_permesso WHERE id <> 'PERMESSO_TUTTO';
-- The user that the sign-in filter names when AMBIENTE is SVILUPPO
INSERT INTO main_utente (id, nome, cognome, ruolo) VALUES ('ABCDEF00A00A000A', 'Utente', 'Sviluppo', 'RUOLO_OSPITE');

INSERT INTO main_metadato (id, descrizione) VALUES ('DOC_AUTORE', 'Autore'), ('DOC_DATA', 'Data del documento');

-- The project's species, with the ids that the import uses
INSERT INTO n2000_taxon_tassonomia (id, denominazione_taxon, denominazione_completa_taxon, autore, genere, specie, famiglia, ordine, classe, nome_italiano) VALUES
    (1874, 'Osmoderma eremita', 'Osmoderma eremita (Scopoli, 1763)', '(Scopoli, 1763)', 'Osmoderma', 'eremita', 'Cetoniidae', 'Coleoptera', 'Insecta', 'Scarabeo eremita'),
    (1834, 'Rosalia alpina', 'Rosalia alpina (Linnaeus, 1758)', '(Linnaeus, 1758)', 'Rosalia', 'alpina', 'Cerambycidae', 'Coleoptera', 'Insecta', 'Rosalia alpina'),
    (3938, 'Coenagrion mercuriale', 'Coenagrion mercuriale (Charpentier, 1840)', '(Charpentier, 1840)', 'Coenagrion', 'mercuriale', 'Coenagrionidae', 'Odonata', 'Insecta', 'Azzurrina di Mercurio'),
    (1971, 'Graphoderus bilineatus', 'Graphoderus bilineatus (De Geer, 1774)', '(De Geer, 1774)', 'Graphoderus', 'bilineatus', 'Dytiscidae', 'Coleoptera', 'Insecta', 'Graphoderus bilineatus');
INSERT INTO eremita_specie_progetto (id, id_specie) VALUES (1874, 1874), (1834, 1834), (3938, 3938), (1971, 1971);

INSERT INTO eremita_siti_n2000 (id, tipo, nome) VALUES ('IT4040004', 'SIC-ZPS', 'Sassoguidano, Gaiato'),
    ('IT4080002', 'SIC-ZPS', 'Acquacheta'), ('IT4080003', 'SIC-ZPS', 'Monte Gemelli, Monte Guffone');

INSERT INTO eremita_condizioni_meteo (id, etichetta) VALUES ('SERENO', 'sereno'), ('POCO_NUVOLOSO', 'poco nuvoloso'),
    ('NUVOLOSO', 'nuvoloso'), ('COPERTO', 'coperto'), ('PIOGGIA', 'pioggia');
INSERT INTO eremita_tipologia_monitoraggio (id, etichetta) VALUES ('BCWT', 'Trappole a finestra (black cross window trap)'),
    ('VES', 'Ricerca a vista (visual encounter survey)'), ('CMR', 'Cattura, marcatura e ricattura');
INSERT INTO eremita_limpidezza (id, etichetta) VALUES ('LIMPIDA', 'limpida'), ('TORBIDA', 'torbida');
INSERT INTO eremita_stadio_sviluppo (id, etichetta) VALUES ('ADULTO', 'adulto'), ('LARVA', 'larva'), ('ESUVIA', 'esuvia');
INSERT INTO eremita_habitat_specie (id, etichetta) VALUES ('9210', 'Faggeti degli Appennini con Taxus e Ilex'),
    ('3260', 'Fiumi delle pianure e montani con vegetazione del Ranunculion fluitantis');
INSERT INTO eremita_tipo_marcatura (id, etichetta) VALUES ('PUNTI', 'punti colorati sulle elitre');
INSERT INTO eremita_tipo_reperto (id, etichetta) VALUES ('VIVO', 'esemplare vivo'), ('MORTO', 'esemplare morto'),
    ('FRAMMENTO', 'frammento');

-- Rows the import of the field surveys matches
-- (DBImporter: the Metadato ids of its habitat layouts, the sites and survey methods the files name)
INSERT INTO main_metadato (id, descrizione) VALUES
    ('MH_PUNTO', 'Punto di monitoraggio (albero o stazione)'),
    ('MH_PROVINCIA', 'Provincia'),
    ('MH_ALTITUDINE', 'Altitudine (m s.l.m.)'),
    ('MH_HABITAT', 'Habitat'),
    ('MH_SUOLO', 'Suolo'),
    ('MH_ESTENSIONE_HABITAT', 'Estensione dell''habitat'),
    ('MH_SPECIE_ALBERO', 'Specie dell''albero'),
    ('MH_CAVITA', 'Presenza di cavità (e loro numero)'),
    ('MH_STATO_ALBERO', 'Stato dell''albero (vivo, deperiente, morente, morto)'),
    ('MH_OS_COL23', 'Scheda Osmoderma, colonna 23: si/no (significato da verificare)'),
    ('MH_GESTIONE', 'Gestione (potature, capitozzatura, ...)'),
    ('MH_MINACCE', 'Minacce'),
    ('MH_TEMPERATURA_ARIA', 'Temperatura dell''aria (°C)'),
    ('MH_TEMPERATURA_2', 'Seconda temperatura rilevata (°C, da verificare)'),
    ('MH_UMIDITA', 'Umidità relativa (%)'),
    ('MH_DIAMETRO', 'Diametro del tronco (cm)'),
    ('MH_CIRCONFERENZA', 'Circonferenza del tronco (cm)'),
    ('MH_ALTEZZA_ALBERO', 'Altezza dell''albero (m)'),
    ('MH_ALTEZZA_CAVITA', 'Altezza della cavità da terra (m)'),
    ('MH_APERTURA_CAVITA', 'Dimensioni dell''apertura della cavità (cm)'),
    ('MH_OS_COL34', 'Scheda Osmoderma, colonna 34 (significato da verificare)'),
    ('MH_ESPOSIZIONE_CAVITA', 'Esposizione dell''apertura della cavità'),
    ('MH_CAVITA_ISPEZIONABILE', 'Cavità ispezionabile'),
    ('MH_CONTENUTO_CAVITA', 'Contenuto della cavità (rosume, acqua)'),
    ('MH_PROFONDITA_CAVITA', 'Profondità della cavità (cm)'),
    ('MH_VOLUME_ROSUME', 'Volume del rosume (l)'),
    ('MH_REPERTI', 'Reperti e altre specie osservate'),
    ('MH_NOTE_CAVITA', 'Note sulla cavità'),
    ('MH_ESPOSIZIONE_SOLE', 'Esposizione al sole (%)'),
    ('MH_POSIZIONE_ALBERO', 'Posizione dell''albero (dominante, sottoposto)'),
    ('MH_COMPETIZIONE', 'Competizione con la vegetazione vicina (nessuna, bassa, media, alta)'),
    ('MH_PRIORITA_INTERVENTO', 'Priorità di intervento (nessuna, bassa, media, alta)'),
    ('MH_INTERVENTO_ALBERO', 'Intervento proposto sull''albero'),
    ('MH_INTERVENTO_INTORNO', 'Intervento proposto sulla vegetazione attorno'),
    ('MH_COPERTURA_ERBACEA', 'Copertura dello strato erbaceo (%)'),
    ('MH_SPECIE_ERBACEE', 'Specie dominanti dello strato erbaceo'),
    ('MH_COPERTURA_ARBUSTIVA', 'Copertura dello strato arbustivo (%)'),
    ('MH_SPECIE_ARBUSTIVE', 'Specie dominanti dello strato arbustivo'),
    ('MH_COPERTURA_ARBOREA', 'Copertura dello strato arboreo (%)'),
    ('MH_SPECIE_ARBOREE', 'Specie dominanti dello strato arboreo'),
    ('MH_DISTANZA_ALBERO_POTENZIALE', 'Distanza dell''albero potenziale più vicino (m)'),
    ('MH_SPECIE_ALBERO_POTENZIALE', 'Specie dell''albero potenziale più vicino'),
    ('MH_CIRCONFERENZA_ALBERO_POTENZIALE', 'Circonferenza degli alberi potenziali vicini (cm)'),
    ('MH_POTENZIALITA', 'Potenzialità come albero habitat (nessuna, bassa, media, alta)'),
    ('MH_DISTANZA_ALTRI_ALBERI', 'Distanza da altri alberi con la specie'),
    ('MH_OS_COL59', 'Scheda Osmoderma, colonna 59: specie (significato da verificare)'),
    ('MH_INTERVENTI_PREVISTI', 'Destinazione dell''albero (M monitoraggio, I intervento) e interventi previsti'),
    ('MH_N_INTERVENTI_OS', 'Numero di interventi per Osmoderma'),
    ('MH_N_INTERVENTI_ROS', 'Numero di interventi per Rosalia'),
    ('MH_FORI_SFARFALLAMENTO', 'Fori di sfarfallamento'),
    ('MH_PERCENTUALE_LEGNO_MORTO', 'Parte morta dell''albero (%)'),
    ('MH_ROS_COL33', 'Scheda Rosalia, colonna 33: si/no (significato da verificare)'),
    ('MH_ROS_COL34', 'Scheda Rosalia, colonna 34: si/no (significato da verificare)'),
    ('MH_TIPO_LEGNO_MORTO', 'Tipo di legno morto (standing, snag, log, fallen)'),
    ('MH_RAGGIO_RILIEVO', 'Raggio dell''area di rilievo della vegetazione (m)'),
    ('MH_ROS_COL53', 'Scheda Rosalia, colonna 53: si/no (significato da verificare)'),
    ('MH_CORPO_IDRICO', 'Tipo di corpo idrico'),
    ('MH_LARGHEZZA_ALVEO', 'Larghezza dell''alveo bagnato (m)'),
    ('MH_SUPERFICIE_SPECCHIO', 'Superficie dello specchio d''acqua (m²)'),
    ('MH_PROFONDITA_ACQUA', 'Profondità dell''acqua (cm)'),
    ('MH_VELOCITA_CORRENTE', 'Velocità della corrente'),
    ('MH_IDROPERIODO', 'Permanenza dell''acqua (permanente, temporanea)'),
    ('MH_SUBSTRATO', 'Substrato del fondo'),
    ('MH_TEMPERATURA_ACQUA', 'Temperatura dell''acqua (°C)'),
    ('MH_PH', 'pH dell''acqua'),
    ('MH_CONDUCIBILITA', 'Conducibilità dell''acqua (µS/cm)'),
    ('MH_COPERTURA_VEG_ACQUATICA', 'Copertura della vegetazione acquatica (%)'),
    ('MH_SPECIE_VEG_ACQUATICA', 'Specie dominanti della vegetazione acquatica'),
    ('MH_COPERTURA_VEG_RIPARIA', 'Copertura della vegetazione riparia (%)'),
    ('MH_SPECIE_VEG_RIPARIA', 'Specie dominanti della vegetazione riparia'),
    ('MH_OMBREGGIAMENTO', 'Ombreggiamento dell''acqua (%)'),
    ('MH_PESCI', 'Presenza di pesci'),
    ('MH_INTERVENTI', 'Interventi proposti'),
    ('MH_NOTE', 'Note')
    ON CONFLICT (id) DO NOTHING;
INSERT INTO eremita_siti_n2000 (id, tipo, nome) VALUES
    ('IT4010003', 'SIC-ZPS', 'Monte Nero, Monte Maggiorasca, La Ciapa Liscia'),
    ('IT4020007', 'SIC-ZPS', 'Monte Penna, Monte Trevine, Groppo, Groppetto'),
    ('IT4020008', 'SIC-ZPS', 'Monte Ragola, Lago Moò, Lago Bino'),
    ('IT4020020', 'SIC-ZPS', 'Crinale dell''Appennino parmense'),
    ('IT4030003', 'SIC-ZPS', 'Monte La Nuda, Cima Belfiore, Passo del Cerreto'),
    ('IT4030005', 'SIC-ZPS', 'Abetina Reale, Alta Val Dolo'),
    ('IT4040001', 'SIC-ZPS', 'Monte Cimone, Libro Aperto, Lago di Pratignano'),
    ('IT4040002', 'SIC-ZPS', 'Monte Rondinaio, Monte Giovo'),
    ('IT4040003', 'SIC-ZPS', 'Sassi di Roccamalatina e di Sant''Andrea'),
    ('IT4050001', 'SIC-ZPS', 'Gessi Bolognesi, Calanchi dell''Abbadessa'),
    ('IT4050002', 'SIC-ZPS', 'Corno alle Scale'),
    ('IT4050003', 'SIC-ZPS', 'Monte Sole'),
    ('IT4050013', 'SIC-ZPS', 'Monte Vigese'),
    ('IT4050020', 'SIC-ZPS', 'Laghi di Suviana e Brasimone'),
    ('IT4080008', 'SIC', 'Balze di Verghereto, Monte Fumaiolo, Ripa della Moia'),
    ('IT5140005', 'SIC', 'Muraglione, Acqua Cheta')
    ON CONFLICT (id) DO NOTHING;
INSERT INTO eremita_tipologia_monitoraggio (id, etichetta) VALUES
    ('BCWT,VES', 'Trappole a finestra e ricerca a vista (BCWT + VES)'),
    ('PT', 'Trappole a caduta (pitfall trap)'),
    ('WMS', 'Campionamento del rosume (wood mould sampling)')
    ON CONFLICT (id) DO NOTHING;
